/*
 * Plain holder for one device attribute row: name, info text, id and an icon resource id that is 0
 * unless given.
 */
package object.p2pipcam.bean;

public class DeviceAttrBean {
    public String name;
    public String info;
    public int id;
    public int icon_res_id ;
    public DeviceAttrBean(String name, String info, int id){
        this.name = name;
        this.info = info;
        this.id = id;
        this.icon_res_id = 0;
    }
    public DeviceAttrBean(int icon_id, String name, String info, int id){
        this.name = name;
        this.info = info;
        this.id = id;
        this.icon_res_id = icon_id;
    }
}
