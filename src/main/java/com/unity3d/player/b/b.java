package com.unity3d.player.b;

import hooks.ThrowableHook;

public final class b extends Exception {

    public b() {
        // Hands the new instance to the throwable hook
        ThrowableHook.onConstruct(this);
    }

    /**
     * Unlike the no-argument constructor, this one skips the throwable hook.
     */
    public b(String message) {
        super(message);
    }
}
