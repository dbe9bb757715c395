// Stand-in for HDiffPatch's Java binding (com.github.sisong.HPatch): only the call this project
// makes. The patch itself is native; its library (libhpatchz) comes with the native stand-in.
package com.github.sisong;

public class HPatch {
    /**
     * Writes outNewFileName from oldFileName and the diff diffFileName, using at most cacheMemory
     * bytes of cache. Returns 0 on success, another value on failure.
     */
    public static native int patch(String oldFileName, String diffFileName, String outNewFileName, long cacheMemory);
}
