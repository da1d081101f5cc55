/*
 * Exposes the C2D_MESSAGE permission name as a string constant.
 */
package com.evrenex.hj_story;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.evrenex.hj_story.permission.C2D_MESSAGE";
    }
}
