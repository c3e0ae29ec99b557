/*
 * A scene2d actor that shows one picture tile in a scrolling library grid and keeps a texture only
 * while the camera is near it. draw() calls load() when the tile enters a band around the camera.
 * load() marks the tile loaded and hands loadPicture to a background executor. loadPicture
 * resolves the source file, reads palette pixels and saved coloring progress, grays unpainted
 * cells, computes percentComplete, moves the progress file between the draw and finish folders
 * when completion changes, and posts texture creation to the render thread. The static texture
 * counter and startDispose flag are shared by every tile and decide when distant tiles free their
 * textures.
 */
package com.garvovio.color.free.pixelart.Actors.Library;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.BufferUtils;
import com.garvovio.color.free.pixelart.L;
import com.garvovio.color.free.pixelart.MainClass;
import com.garvovio.color.free.pixelart.Screens.LibraryScreen;
import com.garvovio.color.free.pixelart.Utility.PictureData;
import com.garvovio.color.free.pixelart.Utility.Utility;

import java.io.IOException;

public class Picture extends Actor {
    /**
     * Picture id; every file path this class builds is this id plus a folder and extension.
     */
    public final int intPicture;
    /**
     * Selects the source and progress folders: true uses pictures/data plus dataDraw/dataFinish,
     * false uses pictures/load plus loadDraw/loadFinish.
     */
    public final boolean library;
    /**
     * Below 100 it becomes the data file extension. At -1 a missing local file sets storage to 2,
     * and the percent badge is shown even without local progress.
     */
    public int category;
    private final MainClass game;
    public Texture texture;
    public int percentComplete = 0;
    /**
     * Set by loadPicture for vip pictures that have no local progress and are not unlocked in
     * preferences; draw then shows the ad overlay unless the player is vip.
     */
    public boolean closeImage = false;
    /**
     * Set once a progress file is found; draw uses it to allow the percent badge.
     */
    public boolean local = false;
    /**
     * Set when a load is requested and cleared by dispose and removal; draw reloads only while it
     * is false, and the posted upload is dropped when it is false.
     */
    public boolean loaded = false;
    /**
     * Keeps the placeholder on screen until the first texture upload clears it.
     */
    public boolean pause = true;
    public boolean deleteChoose = false;
    /**
     * True when this picture's progress lives in the finish folder rather than the draw folder;
     * loadPicture moves the file and flips this when completion changes.
     */
    public boolean finishMap = false;
    public long lastModified;

    /**
     * Shared by all tiles: while true, any tile far from the camera frees its texture in draw.
     */
    public static boolean startDispose = false;
    /**
     * Live textures across all tiles, incremented on upload and decremented in dispose.
     */
    public static int amountLoadedTexture = 0;

    public Picture(MainClass game, int intPicture, boolean library, int category, long lastModified, boolean finishMap) {
        this(game, intPicture, library, category);
        this.lastModified = lastModified;
        this.finishMap = finishMap;
    }

    public Picture(MainClass game, int intPicture, boolean library, int category) {
        this.game = game;
        this.intPicture = intPicture;
        this.library = library;
        this.category = category;
        setSize(LibraryScreen.sizePicture, LibraryScreen.sizePicture);
    }

    /**
     * Taking the tile out of its group frees its texture, or drops the one a running load makes.
     */
    @Override
    protected void setParent(Group parent) {
        super.setParent(parent);
        if (parent == null) {
            // Clearing loaded even when no texture exists yet makes a pending upload discard its
            // pixmap.
            loaded = false;
            dispose();
        }
    }

    public void dispose() {
        // Acts only when a texture exists, so repeated calls never decrement the counter twice.
        if (texture != null) {
            loaded = false;
            texture.dispose();
            texture = null;
            amountLoadedTexture--;
            // Disposal starts at 48 textures and stops at 24 or fewer, so after 48 uploads distant
            // tiles keep freeing until 24 remain.
            if (amountLoadedTexture <= 24) startDispose = false;
        }
    }

    @Override
    public void draw(Batch batch, float alpha) {
        // Load band is the camera y plus or minus 960 and two tile heights; with camera y 5000 and
        // height 300 a tile loads for y between 3440 and 6560.
        if (!loaded && getY() < MainClass.cameraLibrary.position.y + 960 + getHeight() * 2 && getY() > MainClass.cameraLibrary.position.y - 960 - getHeight() * 2) {
            load();
        }
        // Frees only tiles more than 3840 units from the camera, and only while startDispose is
        // set.
        if (startDispose && (getY() > MainClass.cameraLibrary.position.y + 3840 || getY() < MainClass.cameraLibrary.position.y - 3840)) {
            dispose();
        }
        // Empty branch: a tile outside camera y - 960 - height to camera y + 960 draws nothing.
        if (getY() > MainClass.cameraLibrary.position.y + 960 || getY() < MainClass.cameraLibrary.position.y - 960 - getHeight()) {
        } else if (closeImage && !MainClass.vip) {
            batch.draw(LibraryScreen.pixel, getX(), getY(), getWidth(), getHeight());
            batch.draw(LibraryScreen.textAD, getX() + getWidth() - LibraryScreen.textAD.getRegionWidth(), getY());
            batch.draw(LibraryScreen.iconAD, getX() + getWidth() / 2 - LibraryScreen.iconAD.getRegionWidth() / 2f, getY() + getHeight() / 2 - LibraryScreen.iconAD.getRegionHeight() / 2f);
        } else {
            // Without an uploaded texture a placeholder is drawn whose icon follows storage: 0 is
            // the loading icon, 1 follows a download request, 2 follows a missing category -1
            // file.
            if (texture != null && !pause) {
                batch.setColor(1f, 1f, 1f, alpha);
                batch.draw(texture, getX(), getY(), getWidth(), getHeight());
            } else {
                batch.setColor(1f, 1f, 1f, 1f);
                batch.draw(LibraryScreen.pixel, getX(), getY(), getWidth(), getHeight());
                batch.setColor(1f, 1f, 1f, alpha);
                switch (storage) {
                    case 0:
                        batch.draw(LibraryScreen.regionLoad, getX() + getWidth() / 2 - 50, getY() + getHeight() / 2 - 50, 100, 100);
                        break;
                    case 1:
                        batch.draw(LibraryScreen.regionOldStorage, getX() + getWidth() / 2 - 55, getY() + getHeight() / 2 - 48, 110, 96);
                        break;
                    case 2:
                        batch.draw(LibraryScreen.regionNewStorage, getX() + getWidth() / 2 - 59, getY() + getHeight() / 2 - 49);
                        break;
                }
            }

            // In delete mode each tile gets a dark circle, with a check mark if it is chosen.
            if (game.libraryScreen.deleteMenu.isVisible()) {
                batch.setColor(Color.valueOf("2c2c2c"));
                batch.draw(game.getRegion("WhiteCircle"), getX(), getY(), 56, 56);
                batch.setColor(1f, 1f, 1f, 1f);
                if (deleteChoose) {
                    batch.draw(game.getRegion("CheckMark"), getX(), getY(), 56, 56);
                }
            }
            // The badge shows only for 0 to 99 percent, with no storage problem, and for category
            // -1 or pictures with local progress.
            if (percentComplete >= 0 && (category == -1 || local) && storage == 0 && percentComplete < 100) {
                try {
                    batch.setColor(Color.valueOf("0bc93c"));
                    batch.draw(game.getRegion("Pixel"), getX() + getWidth() - 100, getY(), 100, 37);
                    batch.setColor(1f, 1f, 1f, 1f);
                    if (percentComplete < 10) {
                        batch.draw(game.getRegion(String.valueOf(percentComplete)), getX() + getWidth() - 53 - 20, getY() + 18 - 14, 20, 27);
                        batch.draw(game.getRegion("Percent"), getX() + getWidth() - 53, getY() + 18 - 12, 27, 25);
                    } else {
                        // Two digit split: 47 gives f 4 and s 7, drawn as 4, 7 and the percent
                        // sign.
                        int f = percentComplete / 10;
                        int s = percentComplete - f * 10;
                        batch.draw(game.getRegion(String.valueOf(f)), getX() + getWidth() - 53 - 20, getY() + 18 - 14, 20, 27);
                        batch.draw(game.getRegion(String.valueOf(s)), getX() + getWidth() - 53, getY() + 18 - 14, 20, 27);
                        batch.draw(game.getRegion("Percent"), getX() + getWidth() - 53 + 20, getY() + 18 - 12, 27, 25);
                    }
                } catch (Exception ignore) {
                }
            }
            if (MainClass.debug) {
                if (closeImage) {
                    batch.draw(LibraryScreen.textAD, getX(), getY() + getHeight() - LibraryScreen.textAD.getRegionHeight());
                }
                game.manager.getFont(0).setColor(1f, 0f, 1f, 1f);
                game.manager.getFont(0).draw(batch, String.valueOf(intPicture), getX(), getY() + 60);
                if (getName() != null) {
                    int debugInt = Integer.parseInt(getName());
                    if (debugInt != -99)
                        game.manager.getFont(0).draw(batch, debugInt + "", getX(), getY() + getHeight() - 100);
                }
            }
        }
    }

    public int storage = 0;

    /**
     * Returns the picture's data file or null. On null it may set storage or start a download,
     * which draw then shows.
     */
    public FileHandle getFile() {
        if (!library) {
            if (Gdx.files.local("pictures/load/" + intPicture + ".txt").exists()) {
                return Gdx.files.local("pictures/load/" + intPicture + ".txt");
            }
        } else {
            // Extension is the category when below 100, else 0: id 12 with category 3 gives
            // pictures/data/12.3, with category 150 gives pictures/data/12.0.
            String fileString = "pictures/data/" + intPicture + "." + ((category < 100) ? category : 0);
            // Bundled internal data wins over local data unless debug is on.
            if (!MainClass.debug && Gdx.files.internal(fileString).exists()) {
                return Gdx.files.internal(fileString);
            }
            if (Gdx.files.local(fileString).exists()) {
                return Gdx.files.local(fileString);
            } else if (category == -1) {
                storage = 2;
            } else if (MainClass.debug) {
                return Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\Old\\Pictures-mod-0\\" + intPicture + ".0");
            } else if (category < 100 && Gdx.files.local("pictures/data/" + intPicture + ".0").exists()) {
                return Gdx.files.local("pictures/data/" + intPicture + ".0");
            } else {
                // Nothing is readable yet, so a download is requested and null is returned,
                // leaving this load without a texture.
                storage = 1;
                game.storageHelper.downloadPicture(intPicture, 0);
            }
        }
        return null;
    }

    public String getFileDrawPath() {
        return (library ? "pictures/dataDraw/" : "pictures/loadDraw/") + intPicture + ".txt";
    }

    public String getFileFinishPath() {
        return (library ? "pictures/dataFinish/" : "pictures/loadFinish/") + intPicture + ".txt";
    }

    public boolean isComplete() {
        return percentComplete == 100;
    }

    /**
     * While the slider moves, loaded stays false, so a later draw tries again.
     */
    public void load() {
        if (LibraryScreen.moveSlider) return;
        loaded = true;
        if (texture != null) {
            texture.dispose();
        }
        // File reading and pixel work run on the executor; only the GL upload returns to the
        // render thread.
        game.mainServices.submit(this::loadPicture);
    }

    public void loadPicture() {
        FileHandle fileHandle = getFile();
        if (fileHandle == null) return;
        // A file was found, so the placeholder icon goes back to loading.
        storage = 0;

        PictureData pictureData = Utility.readFile(fileHandle);

        if (pictureData == null) {
            L.ERROR("data=null " + fileHandle.path());
            return;
        }

        boolean compress = false;
        int amountAll = pictureData.pixels.length;
        int amountCurrent = 0;
        // One entry per pixel, filled from the progress file, where 1 marks a painted cell;
        // compress records whether that file was stored compressed.
        short[] history = new short[pictureData.pixels.length];

        try {
            // Progress is read from the finish file or the draw file according to finishMap.
            if (finishMap) {
                if (Gdx.files.local(getFileFinishPath()).exists()) {
                    local = true;
                    compress = Utility.readFileDraw(getFileFinishPath(), history, null);
                }
            } else {
                if (Gdx.files.local(getFileDrawPath()).exists()) {
                    local = true;
                    compress = Utility.readFileDraw(getFileDrawPath(), history, null);
                }
            }
        } catch (Exception e) {
            L.ERROR(e.getMessage());
            return;
        }

        if (pictureData.vip && !local && library) {
            closeImage = !MainClass.unLockerPreferences.getBoolean(String.valueOf(intPicture), false);
        }

        //Convert int[] to byte[]
        final byte[] arrayByte = new byte[pictureData.pixels.length * 4];

        // Pixels arrive as palette indices and are replaced by colors: painted cells keep their
        // palette color, others become gray, and debugColor shows every cell in color.
        for (int i = 0; i < pictureData.pixels.length; i++) {
            if (MainClass.debugColor) {
                pictureData.pixels[i] = pictureData.colorPalette[pictureData.pixels[i]];
            } else {
                if (local) {
                    if (history[i] == 1) {
                        pictureData.pixels[i] = pictureData.colorPalette[pictureData.pixels[i]];
                        amountCurrent++;
                    } else {
                        int paletteColor = pictureData.colorPalette[pictureData.pixels[i]];
                        // Unpainted cells whose palette entry is -1 leave the total, so 100 cells
                        // with 10 such cells and 45 painted give 45 * 100 / 90 = 50 percent.
                        if (paletteColor == -1) {
                            pictureData.pixels[i] = -1;
                            amountAll--;
                        } else {
                            pictureData.pixels[i] = Utility.GRAY_TO_ARGB(Utility.getGray(paletteColor));
                        }
                    }
                } else {
                    // Without progress every cell is gray and amountCurrent stays 0, so
                    // percentComplete is 0.
                    pictureData.pixels[i] = Utility.GRAY_TO_ARGB(Utility.getGray(pictureData.colorPalette[pictureData.pixels[i]]));
                }
            }

            // Each int is written high byte first, the byte order of the RGBA8888 pixmap below.
            arrayByte[i * 4] = (byte) (pictureData.pixels[i] >> 24 & 0xff);
            arrayByte[i * 4 + 1] = (byte) (pictureData.pixels[i] >> 16 & 0xff);
            arrayByte[i * 4 + 2] = (byte) (pictureData.pixels[i] >> 8 & 0xff);
            arrayByte[i * 4 + 3] = (byte) (pictureData.pixels[i] & 0xff);
        }

        // Pictures are square: 1024 pixels give a 32 by 32 pixmap.
        int width = (int) Math.sqrt(pictureData.pixels.length);
        // Integer division rounds down, so 100 is reached only when every counted cell is painted.
        percentComplete = amountCurrent * 100 / amountAll;

        // Newly finished progress is stored compressed in the finish folder and the draw file is
        // deleted. The screen's maps are updated on the render thread.
        if (percentComplete == 100 && !finishMap) {
            try {
                byte[] arrayCompressByte;
                if (!compress) {
                    arrayCompressByte = Utility.compress(Gdx.files.local(getFileDrawPath()).readString().trim());
                } else {
                    arrayCompressByte = Gdx.files.local(getFileDrawPath()).readBytes();
                }
                Gdx.files.local(getFileFinishPath()).writeBytes(arrayCompressByte, false);
                Gdx.files.local(getFileDrawPath()).delete();
                Gdx.app.postRunnable(() -> {
                    game.libraryScreen.drawMap.remove(intPicture);
                    game.libraryScreen.finishMap.put(intPicture, Picture.this);
                });
                finishMap = true;
            } catch (IOException e) {
                L.ERROR("Error compress=" + getFileDrawPath());
            }
        }

        // Progress read from the finish folder that is no longer complete is decompressed back
        // into the draw folder, the reverse of the step above.
        if (percentComplete != 100 && finishMap) {
            try {
                String dataString;
                if (!compress) {
                    dataString = Gdx.files.local(getFileFinishPath()).readString().trim();
                } else {
                    dataString = Utility.decompress(Gdx.files.local(getFileFinishPath()).readBytes());
                }

                Gdx.files.local(getFileDrawPath()).writeString(dataString, false);
                Gdx.files.local(getFileFinishPath()).delete();
                Gdx.app.postRunnable(() -> {
                    game.libraryScreen.finishMap.remove(intPicture);
                    game.libraryScreen.drawMap.put(intPicture, Picture.this);
                });
                finishMap = false;
            } catch (IOException e) {
                L.ERROR("Error compress=" + getFileDrawPath());
            }
        }

        // The pixmap is filled off the render thread; only the upload in the posted runnable needs
        // the GL context.
        Pixmap pixmap = new Pixmap(width, width, Pixmap.Format.RGBA8888);
        BufferUtils.copy(arrayByte, 0, pixmap.getPixels(), arrayByte.length);

        // Textures need the GL context, so the texture is created here. The pixmap is freed only
        // after the upload. A tile taken out of its group meanwhile has loaded cleared: it gets no
        // texture and loads again when it is drawn.
        Gdx.app.postRunnable(() -> {
            if (!loaded) {
                pixmap.dispose();
                return;
            }
            texture = new Texture(pixmap);
            pixmap.dispose();
            pause = false;
            // The 48th live texture turns on distant-tile disposal for every tile.
            if (++amountLoadedTexture >= 48) {
                startDispose = true;
            }
        });
    }

    @Override
    public String toString() {
        return "Picture{" +
                "intPicture=" + intPicture +
                ", library=" + library +
                ", category=" + category +
                ", local=" + local +
                ", lastModified=" + lastModified +
                '}';
    }
}
