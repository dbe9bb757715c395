// Stand-in for LuaJava's LuaStateFactory: hands out a new plain LuaState stand-in.
package org.keplerproject.luajava;

public final class LuaStateFactory {
    private LuaStateFactory() {
    }

    public static LuaState newLuaState() {
        return new LuaState();
    }
}
