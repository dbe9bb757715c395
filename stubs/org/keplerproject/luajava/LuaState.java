// Stand-in for LuaJava's LuaState (the Java bridge to a Lua VM). No Lua VM is loaded here;
// the state only remembers whether its standard libraries were asked for.
package org.keplerproject.luajava;

public class LuaState {
    private boolean libsOpened;

    LuaState() {
    }

    public void openLibs() {
        libsOpened = true;
    }
}
