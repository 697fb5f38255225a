/*
 * The depth of a workspace path: its count of "/"-separated segments, so "a/b" is 2.
 */
package org.zenlavel.launcher.core.packages.engine;

import java.util.function.ToIntFunction;

final class PathDepth implements ToIntFunction<String> {
    @Override
    public int applyAsInt(String path) {
        return Bedrock.depth(path);
    }
}
