package com.tordenor.kudoskit;

// The frames of the loading animation, as PNG files.
class LoadAnimationData {
    /**
     * The frames play in array order, and RightspotTest expects exactly three.
     */
    static final byte[][] Piggy = {
        KudosKit.readResource("piggy0.png"),
        KudosKit.readResource("piggy1.png"),
        KudosKit.readResource("piggy2.png")
    };
}
