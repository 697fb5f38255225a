/*
 * One game instance as the launcher lists it: the game app installed on the device, or a version
 * imported into its own folder under the Minecraft root. Instances come from VersionManager and
 * travel between screens as a Parcelable extra.
 */
package org.zenlavel.launcher.core.versions;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public final class GameVersion implements Parcelable {

    /** Folder name of an imported version; the package name for the installed game. */
    public final String directoryName;
    /** Name shown for the instance, may end in " (versionCode)". */
    public final String displayName;
    /** The game's version name, e.g. "1.21.50"; null when unknown. */
    public final String versionCode;
    /** The instance folder of an imported version; null for the installed game. */
    public final File versionDir;
    /** Whether this is the game app installed on the device. */
    public final boolean isInstalled;
    /** The game's Android package. */
    public final String packageName;
    /** Whether the instance keeps its own game data instead of the shared one. */
    public final boolean versionIsolation;
    /** The mods folder, directly inside the instance's workspace. */
    public final File modsDir;

    public GameVersion(String directoryName, String displayName, String versionCode, File versionDir,
                       boolean isInstalled, String packageName, boolean versionIsolation, File modsDir) {
        this.directoryName = directoryName;
        this.displayName = displayName;
        this.versionCode = versionCode;
        this.versionDir = versionDir;
        this.isInstalled = isInstalled;
        this.packageName = packageName;
        this.versionIsolation = versionIsolation;
        this.modsDir = modsDir;
    }

    /** Names the instance's own storage (workspace and isolated data). */
    public String getStorageProfileId() {
        return directoryName;
    }

    private static File file(String path) {
        return path == null ? null : new File(path);
    }

    private static String path(File file) {
        return file == null ? null : file.getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(directoryName);
        out.writeString(displayName);
        out.writeString(versionCode);
        out.writeString(path(versionDir));
        out.writeInt(isInstalled ? 1 : 0);
        out.writeString(packageName);
        out.writeInt(versionIsolation ? 1 : 0);
        out.writeString(path(modsDir));
    }

    public static final Creator<GameVersion> CREATOR = new Creator<GameVersion>() {
        @Override
        public GameVersion createFromParcel(Parcel in) {
            return new GameVersion(in.readString(), in.readString(), in.readString(),
                    file(in.readString()), in.readInt() != 0, in.readString(),
                    in.readInt() != 0, file(in.readString()));
        }

        @Override
        public GameVersion[] newArray(int size) {
            return new GameVersion[size];
        }
    };
}
