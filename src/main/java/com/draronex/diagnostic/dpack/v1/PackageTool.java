package com.draronex.diagnostic.dpack.v1;

/** The diagnostic package tool. */
public final class PackageTool {

    private PackageTool() {
    }

    /**
     * Makes a package's licence. Licences are issued by the vendor's licensing, which this build
     * does not hold: no licence is written and the answer is false.
     */
    public static boolean GenerateLicense(String packageVersionDir, String serialNo) {
        return false;
    }
}
