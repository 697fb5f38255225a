/*
 * Holds build metadata (release, distribution, environment, platform, game version and a debug
 * flag). All of it is fixed once in the constructor and exposed through public final fields and
 * matching getters.
 */
package com.mojang.minecraftpe;

public final class SentryBuildConfig {
	public final String mRelease;
	public final String mDistribution;
	public final String mEnvironment;
	public final String mPlatform;
	public final String mGameVersion;
	public final boolean mDebug;

	/**
	 * Every string except distribution is rejected when null, with the parameter name as the
	 * exception message. Distribution may be null, and getDistribution then returns null.
	 */
	public SentryBuildConfig(final String release, final String distribution, final String environment, final String platform, final String gameVersion, final boolean debug) {
		if (release == null) throw new NullPointerException("release");
		mRelease = release;
		mDistribution = distribution;
		if (environment == null) throw new NullPointerException("environment");
		mEnvironment = environment;
		if (platform == null) throw new NullPointerException("platform");
		mPlatform = platform;
		if (gameVersion == null) throw new NullPointerException("gameVersion");
		mGameVersion = gameVersion;
		mDebug = debug;
	}

	public String getDistribution() {
		return this.mDistribution;
	}

	public String getEnvironment() {
		return this.mEnvironment;
	}

	public String getGameVersion() {
		return this.mGameVersion;
	}

	public String getPlatform() {
		return this.mPlatform;
	}

	public String getRelease() {
		return this.mRelease;
	}

	public boolean isDebug() {
		return this.mDebug;
	}
}
