/* Stand-in for the Facebook SDK's Sharer (stubs/, see README): only its result type. */
package com.facebook.share;

public interface Sharer {
    /** A finished share; the stand-in's Facebook app reports nothing more than that it ended well. */
    class Result {
    }
}
