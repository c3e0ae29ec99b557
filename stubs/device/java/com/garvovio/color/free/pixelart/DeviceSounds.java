package com.garvovio.color.free.pixelart;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Stands in for the device's SoundPool (libGDX's Sound for an internal asset): the device reads the sound through
 * the asset's file descriptor and hands out a sound id, 0 if it can't, while Robolectric's native load gives 0 to
 * every sound. Here an Ogg stream at the descriptor gets its own id, and the ids played are kept in order
 * ({@link #played}, printed by Device). Registered in robolectric.properties.
 */
@Implements(SoundPool.class)
public class DeviceSounds extends ShadowSoundPool {
    final List<Integer> played = new ArrayList<>();

    @Implementation
    protected int load(AssetFileDescriptor afd, int priority) throws IOException {
        ByteBuffer head = ByteBuffer.allocate(4);
        new FileInputStream(afd.getFileDescriptor()).getChannel().read(head, afd.getStartOffset());
        if (!"OggS".equals(new String(head.array(), StandardCharsets.US_ASCII))) return 0;
        return load("asset@" + afd.getStartOffset(), priority);
    }

    @Override
    @Implementation
    protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        played.add(soundID);
        return super._play(soundID, leftVolume, rightVolume, priority, loop, rate);
    }
}
