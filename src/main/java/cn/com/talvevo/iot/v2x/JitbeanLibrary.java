package cn.com.talvevo.iot.v2x;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * JNA Wrapper for library <b>bean</b>
 */
public interface JitbeanLibrary extends Library {
    /**
     * JNA resolves this name to the platform's library file; the same name feeds both loads below,
     * so they always bind the same library.
     */
    public static final String BEAN_LIBRARY_NAME = "bean"; // JNALibraryName

    public static final NativeLibrary JNA_NATIVE_LIB = NativeLibrary.getInstance(BEAN_LIBRARY_NAME);
    /**
     * Loading runs when the interface is initialised, so a missing library fails on first use of
     * any member, not at the call.
     */
    public static final JitbeanLibrary INSTANCE = Native.loadLibrary(BEAN_LIBRARY_NAME, JitbeanLibrary.class);

    /**
     * Original signature : <code>void get_bean(Pointer*)</code><br>
     */
    void get_bean(PointerByReference bean);

    /**
     * Original signature : <code>void drop_bean(Pointer)</code><br>
     */
    void drop_bean(Pointer bean);

    /**
     * Original signature : <code>void set_current_bean_num(char*)</code><br>
     */
    void set_current_bean_num(String bean_num);
}
