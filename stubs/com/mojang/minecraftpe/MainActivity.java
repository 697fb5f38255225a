/*
 * Stand-in for the game's activity (com.mojang.minecraftpe.MainActivity), whose process hosts the
 * launcher's in-game mod menu. The game can't run here: this plain activity shows an empty game
 * surface and opens the mod menu overlay over it.
 */
package com.mojang.minecraftpe;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import org.zenlavel.launcher.core.mods.inbuilt.overlay.ModMenuOverlay;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View game = new View(this);
        game.setBackgroundColor(0xFF4A6B3A);
        setContentView(game);
        new ModMenuOverlay(this).show();
    }
}
