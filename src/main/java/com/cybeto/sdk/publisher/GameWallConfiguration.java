package com.cybeto.sdk.publisher;

public class GameWallConfiguration {
    /** Sent by ordinal with a click. */
    public enum LayoutType {
    }

    /** Sent by ordinal with a click. */
    public enum UnitType {
    }
}
