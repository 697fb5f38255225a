package org.zenlavel.launcher;

import org.robolectric.annotation.GraphicsMode;
import org.zenlavel.launcher.ui.activities.GameDownloadActivityTest;

/**
 * The download screen's jobs with real drawing: writes target/download-history.png and
 * target/downloads.png. Run: mvn -B -q test -Dtest=DownloadTab
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTab extends GameDownloadActivityTest {
}
