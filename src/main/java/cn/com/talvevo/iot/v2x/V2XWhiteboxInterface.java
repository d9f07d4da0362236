/*
 * Declares the three bean calls that V2XWhiteboxImpl passes to the native bean library.
 */
package cn.com.talvevo.iot.v2x;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

public interface V2XWhiteboxInterface {

    void get_bean(PointerByReference bean);

    void drop_bean(Pointer bean);

    void set_current_bean_num(String bean_num);
}
