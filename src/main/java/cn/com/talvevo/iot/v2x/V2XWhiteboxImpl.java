/*
 * Forwards each V2XWhiteboxInterface call unchanged to JitbeanLibrary.INSTANCE, whose first use
 * loads the native bean library. The private constructor and holder class make getInstance return
 * one shared instance, created when the holder is first initialised.
 */
package cn.com.talvevo.iot.v2x;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public class V2XWhiteboxImpl implements V2XWhiteboxInterface {

    private V2XWhiteboxImpl(){

    }

    public  static V2XWhiteboxInterface getInstance(){
        return WhiteboxImplHolder.whiteBox;
    }

    @Override
    public void get_bean(PointerByReference bean) {
        JitbeanLibrary.INSTANCE.get_bean(bean);
    }

    @Override
    public void drop_bean(Pointer bean) {
        JitbeanLibrary.INSTANCE.drop_bean(bean);
    }

    @Override
    public void set_current_bean_num(String bean_num) {
        JitbeanLibrary.INSTANCE.set_current_bean_num(bean_num);
    }

    private static class WhiteboxImplHolder {
        public static V2XWhiteboxImpl whiteBox = new V2XWhiteboxImpl();
    }
}
