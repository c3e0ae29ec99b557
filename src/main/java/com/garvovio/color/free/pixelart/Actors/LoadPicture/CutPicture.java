/*
 * Shows a loaded image over a white square crop area that the user can rotate, then reads that
 * square back from the screen into a Pixmap. addTexture loads from an absolute path, and
 * setTexture uses game.openerHelper's texture. Both fit the image to the square's width with
 * zoomFull. createPixmap reads frame buffer pixels, so it only captures what has already been
 * rendered. getPixmap hands the result on, and dispose frees the texture and, once, the pixmap.
 */
package com.garvovio.color.free.pixelart.Actors.LoadPicture;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ScreenUtils;
import com.garvovio.color.free.pixelart.MainClass;
import com.garvovio.color.free.pixelart.Screens.LoadPictureScreen;

public class CutPicture extends Actor {
    /**
     * Lower-left corner of the size×size crop square. x and y are equal.
     */
    private final float x;
    private final float size;
    private final float y;
    private TextureRegion region;
    private Pixmap pixmapPicture;
    private Texture texture;
    private final TextureRegion fullWhitePixel;
    private final MainClass game;
    private final LoadPictureScreen screen;
    /**
     * True while pixmapPicture holds a pixmap that has not been disposed.
     */
    private boolean dispose = false;

    public CutPicture(final MainClass game, final LoadPictureScreen screen, final float size){
        this.game = game;
        this.screen = screen;
        this.size = size;
        // A size of 800 puts the corner at 560 on both axes.
        y = 960f - size / 2;
        x = y;

        region = new TextureRegion();

        fullWhitePixel = game.getRegion("Pixel");
    }

    private void zoomFull(){
        // Sets the width to size and keeps the aspect ratio. A 1200×600 image becomes 800×400,
        // centred on the square. A portrait image ends up taller than the square.
        float ratioWidth = getWidth() / getHeight();
        setSize(size, (size / ratioWidth));
        setPosition(960f - getWidth() / 2, (y + size / 2) - getHeight() / 2);
    }

    public void addTexture(String path){
        if(texture != null) {
            texture.dispose();
            // Cleared so draw skips the disposed texture, and a file that fails below finds none.
            texture = null;
            region = null;
        }
        FileHandle f = Gdx.files.absolute(path);
        // A file that cannot be loaded sends the screen back to ADD_PICTURE and leaves no texture
        // or region.
        try {
            texture = new Texture(f);
        }catch (GdxRuntimeException e){
            screen.changeState(LoadPictureScreen.STATE.ADD_PICTURE);
        }

        if(texture == null){
            screen.changeState(LoadPictureScreen.STATE.ADD_PICTURE);
            return;
        }

        // The natural size is set first because zoomFull derives the aspect ratio from getWidth()
        // and getHeight().
        setPosition(960f - texture.getWidth() / 2f, (y + size / 2) - texture.getHeight() / 2f);
        setSize(texture.getWidth(), texture.getHeight());

        zoomFull();

        region = new TextureRegion(texture);
    }

    public void createPixmap(){
        // off is the number of extra screen pixels on each side when the virtual width
        // MainClass.width differs from wVirtualSize. The projection viewport starts at -off and is
        // 2·off wider than the screen.
        float off = Gdx.graphics.getWidth() * (MainClass.width - MainClass.wVirtualSize) / 2 / MainClass.wVirtualSize;

        Vector3 coord = new Vector3(x, y, 0);
        game.cameraStatic.project(coord, -off, 0,
                Gdx.graphics.getWidth() + off * 2,Gdx.graphics.getHeight());

        // Rounds the projected corner up to a whole pixel so the capture starts inside the square.
        double xi = Math.ceil(coord.x);
        double yi = Math.ceil(coord.y);

        // Converts size to screen pixels using the widened viewport's pixels-per-unit. hi uses the
        // same formula, so the capture is square.
        int wi = (int)Math.floor(size * (Gdx.graphics.getWidth() + off * 2) / MainClass.width);
        int hi = (int)Math.floor(size * (Gdx.graphics.getWidth() + off * 2) / MainClass.width);

        // Reads RGBA bytes with the rows flipped, so the Pixmap's first row is the top of the
        // square.
        byte[] pixelsData = ScreenUtils.getFrameBufferPixels((int)xi, (int)yi,
                wi, hi,
                true);

        pixmapPicture = new Pixmap(wi, hi, Pixmap.Format.RGBA8888);

        dispose = true;

        // The byte count equals wi·hi·4, matching the RGBA8888 pixmap buffer.
        BufferUtils.copy(pixelsData, 0, pixmapPicture.getPixels(), pixelsData.length);
    }

    public void dispose(){
        if(texture != null)
            texture.dispose();

        region = null;
        if(dispose){
            dispose = false;
            // The flag stops a second dispose call from freeing the pixmap twice.
            pixmapPicture.dispose();
        }
    }

    @Override
    public void draw(Batch batch, float alpha) {
        // A white square is drawn first, so areas the image does not cover are captured as white.
        batch.setColor(1,1,1,1);
        batch.draw(fullWhitePixel, x, y, size, size);
        // The origin is the image centre, so rotate90 turns the image about its middle.
        if(region != null)
            batch.draw(region, getX(), getY(), getWidth() / 2, getHeight() / 2, getWidth(), getHeight(),
                    getScaleX(), getScaleY(), getRotation());
    }

    public Pixmap getPixmap() {
        return pixmapPicture;
    }

    /**
     * Adds 90 degrees on each call. The rotation is not wrapped back to 0.
     */
    public void rotate90() {
        setRotation(getRotation() + 90);
    }

    /**
     * Uses the same layout as addTexture, but the texture field is not set, so dispose does not
     * free this texture.
     */
    public void setTexture() {
        setPosition(960f - game.openerHelper.getTexture().getWidth() / 2f, (y + size / 2) - game.openerHelper.getTexture().getHeight() / 2f);
        setSize(game.openerHelper.getTexture().getWidth(), game.openerHelper.getTexture().getHeight());

        zoomFull();

        region = new TextureRegion(game.openerHelper.getTexture());
    }
}
