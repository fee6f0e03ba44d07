package com.vallavo.p2pclient.LocalAlbum;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.vallavo.p2pclient.R;

/**
 * Bottom tool bar of the edit mode. The type decides the buttons: the message list and the
 * recordings only delete, the pictures can also be shared.
 */
public class LuAlbumToolView extends LinearLayout {

    public static final int LuToolViewType_message = 0;
    public static final int LuToolViewType_picture = 1;
    public static final int LuToolViewType_video = 2;

    public interface LuAlbumToolViewCallback {
        void willShareFiles();

        /**
         * No type shows a save button; the message page and the album leave it empty.
         */
        void willSaveFiles();

        void willDeleteFiles();
    }

    private LuAlbumToolViewCallback mInterface = null;
    private View mShareBtn;
    private View mDeleteBtn;

    public LuAlbumToolView(Context context) {
        super(context);
        Init(context);
    }

    public LuAlbumToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    private void Init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.lu_album_tool_view, this, true);
        mShareBtn = findViewById(R.id.lu_album_tool_share_btn);
        mDeleteBtn = findViewById(R.id.lu_album_tool_delete_btn);
        mShareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInterface != null) mInterface.willShareFiles();
            }
        });
        mDeleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInterface != null) mInterface.willDeleteFiles();
            }
        });
        setToolViewType(LuToolViewType_message);
    }

    public void setInterface(LuAlbumToolViewCallback anInterface) {
        this.mInterface = anInterface;
    }

    public void setToolViewType(int type) {
        mShareBtn.setVisibility(type == LuToolViewType_picture ? VISIBLE : GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mShareBtn.setEnabled(enabled);
        mDeleteBtn.setEnabled(enabled);
    }
}
