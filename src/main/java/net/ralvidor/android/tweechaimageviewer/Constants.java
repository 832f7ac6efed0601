package net.ralvidor.android.tweechaimageviewer;

public final class Constants {

    /**
     * Extra keys of the viewer's intent, used by name: url holds a String[] of image URLs and
     * layout is "left" for the buttons on the left, anything else for the default layout.
     */
    public enum IntentKey {
        url,
        layout,
    }
}
