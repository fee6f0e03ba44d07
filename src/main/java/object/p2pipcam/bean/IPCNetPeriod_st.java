package object.p2pipcam.bean;

/**
 * One period of an alarm schedule day (Week[].Period[]). Start and End are packed HHMMSS values,
 * so 0 to 235959 is the whole day.
 */
public class IPCNetPeriod_st {
    public int Start;
    public int End;

    public IPCNetPeriod_st() {
    }
}
