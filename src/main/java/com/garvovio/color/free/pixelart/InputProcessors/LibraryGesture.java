/*
 * Handles gestures on the picture library screen. Taps open, unlock or select pictures, and long
 * presses start delete selection in categories 17 and 18. Drags, wheel scrolls and flings move the
 * library camera vertically, and drags also slide the top bar, bottom bar and bonus buttons. A
 * fling only stores a clamped speed; panStop then sets move, so later moveUpdate calls keep
 * scrolling with decaying speed until a touchDown or pan clears it. Each scroll path clamps the
 * camera y to 960 at the top and to a per-category bottom limit built from yLast.
 */
package com.garvovio.color.free.pixelart.InputProcessors;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.garvovio.color.free.pixelart.Actors.Library.Picture;
import com.garvovio.color.free.pixelart.L;
import com.garvovio.color.free.pixelart.MainClass;
import com.garvovio.color.free.pixelart.My.MyManager;
import com.garvovio.color.free.pixelart.My.MyPopUp;
import com.garvovio.color.free.pixelart.Screens.GameScreen;
import com.garvovio.color.free.pixelart.Screens.LibraryScreen;
import com.garvovio.color.free.pixelart.Utility.Utility;

public class LibraryGesture extends InputAdapter implements GestureDetector.GestureListener{
    /**
     * The fling speed from GestureDetector, clamped to plus or minus 6000. Each moveUpdate call
     * drains 40 from it toward zero.
     */
    public float velocityY;
    /**
     * True only from panStop until the next touchDown or pan. moveUpdate does nothing while it is
     * false.
     */
    public boolean move = false;
    private final MainClass game;
    private final LibraryScreen libraryScreen;

    public LibraryGesture(MainClass game, LibraryScreen libraryScreen) {
        this.game = game;
        this.libraryScreen = libraryScreen;
    }

    @Override
    public boolean touchDown (float x, float y, int pointer, int button) {
        // Any new touch stops momentum left over from an earlier fling.
        move = false;
        velocityY = 0;
        return false;
    }

    @Override
    public boolean tap (float x, float y, int count, int button) {
        // The hit test needs stage coordinates, so the scrolled library camera is taken into
        // account.
        Vector2 vector2 = libraryScreen.stagePicture.screenToStageCoordinates(new Vector2(x, y));
        Picture hitPicture;
        try {
            // If the hit actor is not a Picture, the cast fails; that, like any other exception,
            // counts as no hit.
            hitPicture = (Picture) libraryScreen.groupPictures.hit(vector2.x, vector2.y, false);//Попадание в картинку
        }catch (Exception ignored){
            return false;
        }
        if (hitPicture == null){
            L.Log("hitPicture=null");
            return false;
        }
        // A paused picture never starts a game. In delete mode it toggles selection. Otherwise, a
        // storage value above zero shows a popup; storage 3 uses the same text key as storage 1,
        // and storage 0 does nothing.
        if (hitPicture.pause){//Картинка выключена
            if (libraryScreen.deleteMenu.isVisible()){
                game.manager.playSound("click");
                hitPicture.deleteChoose = !hitPicture.deleteChoose;
            }else if (hitPicture.storage > 0){
                game.popUp.showPopUp(game.manager.getText("Storage-" + (hitPicture.storage == 3 ? 1 : hitPicture.storage)),game.manager.getText("Close"),null,null,null);
            }
        }else{
            // In debug mode the console may handle the tap first, and the tap then ends here.
            if (MainClass.debug && MainClass.console.executeDebug(hitPicture))return false;

            // The order of checks decides priority: delete selection comes before VIP. VIP users
            // skip the closed-image check, so closeImage only matters for non-VIP users.
            if (libraryScreen.deleteMenu.isVisible()){//Меню удаления открыто
                game.manager.playSound("click");
                hitPicture.deleteChoose = !hitPicture.deleteChoose;
            }else if (MainClass.vip){//Если вип пользователь
                game.manager.playSound("startGame");
                game.setScreen(new GameScreen(game,hitPicture, libraryScreen.activeCategory));
            }else if (hitPicture.closeImage) {//Откытие картинки
                game.manager.playSound("click");
                // The screen stays the same; the picture is stored in game.adPicture for the ad
                // menu.
                game.adMenu.setVisible(true);
                game.adPicture = hitPicture;
            }else {//Нормальный запуск на игровой экран
                game.manager.playSound("startGame");
                game.setScreen(new GameScreen(game,hitPicture, libraryScreen.activeCategory));
            }
        }
        return false;
    }

    @Override
    public boolean longPress (float x, float y) {
        // In categories 17 and 18 this runs even with the delete menu open. In other categories it
        // runs only while the menu is hidden, and there it only returns true over a picture.
        if ((libraryScreen.activeCategory == 17 || libraryScreen.activeCategory == 18) || !libraryScreen.deleteMenu.isVisible()){
            Vector2 vector2 = libraryScreen.stagePicture.screenToStageCoordinates(new Vector2(x, y));
            Picture hitPicture;
            try {
                hitPicture = (Picture) libraryScreen.groupPictures.hit(vector2.x, vector2.y, false);//Попадание в картинку
            } catch (Exception e) {
                L.ERROR("Exception: " + e.getMessage());
                return false;
            }
            if (hitPicture == null) return false;
            if (libraryScreen.activeCategory == 17 || libraryScreen.activeCategory == 18){
                game.manager.playSound("click");
                libraryScreen.deleteMenu.setVisible(true);
                // The pressed picture becomes the first selected entry.
                hitPicture.deleteChoose = true;
            }
            // Returning true marks the long press as fired, so GestureDetector does not also
            // report the release as a tap.
            return true;
        }
        return false;
    }

    @Override
    public boolean pan (float x, float y, float deltaX, float deltaY) {
        move = false;
        velocityY = 0;

        // A positive deltaY, from dragging down, raises the camera by the same distance converted
        // to view units.
        MainClass.cameraLibrary.translate(0, Utility.ScreenToView(deltaY));

        // Bottom limit example: if yLast is -3000 and sizePicture is 200, the limit is -3000 - 960
        // + 260 + 200 = -3500, or -3600 in categories 17 and 18.
        if (MainClass.cameraLibrary.position.y > 960)MainClass.cameraLibrary.position.y = 960;
        if (MainClass.cameraLibrary.position.y < libraryScreen.yLast[libraryScreen.activeCategory] - 960 + 260 + LibraryScreen.sizePicture + (libraryScreen.activeCategory == 17 || libraryScreen.activeCategory == 18 ? -100 : 0))MainClass.cameraLibrary.position.y = libraryScreen.yLast[libraryScreen.activeCategory] - 960 + 260 + LibraryScreen.sizePicture + (libraryScreen.activeCategory == 17 || libraryScreen.activeCategory == 18 ? -100 : 0);

        libraryScreen.updateSliderPos();

        // The three bars move together with each drag, each clamped to its own range. The top bar
        // moves by -deltaY within 0..100, the bottom bar by +deltaY within -150..0, and the bonus
        // group by -2*deltaY within 0..200, twice as fast.
        LibraryScreen.topButtonsLibrary.setY(LibraryScreen.topButtonsLibrary.getY() - deltaY);
        if (LibraryScreen.topButtonsLibrary.getY() > 100)LibraryScreen.topButtonsLibrary.setY(100);
        if (LibraryScreen.topButtonsLibrary.getY() < 0)LibraryScreen.topButtonsLibrary.setY(0);

        game.botButtons.setY(game.botButtons.getY() + deltaY);
        if (game.botButtons.getY() > 0)game.botButtons.setY(0);
        if (game.botButtons.getY() < -150)game.botButtons.setY(-150);

        libraryScreen.groupBonusButtons.setX(libraryScreen.groupBonusButtons.getX() - (2 * deltaY));
        if (libraryScreen.groupBonusButtons.getX() > 200)libraryScreen.groupBonusButtons.setX(200);
        if (libraryScreen.groupBonusButtons.getX() < 0)libraryScreen.groupBonusButtons.setX(0);

        return false;
    }

    @Override
    public boolean zoom (float initialDistance, float distance) {
        return false;
    }

    @Override
    public boolean fling (float velocityX, float velocityY, int button) {
        // The speed is clamped so that momentum after a very fast fling stays bounded.
        this.velocityY = velocityY;
        if (this.velocityY > 6000)this.velocityY = 6000;
        if (this.velocityY < -6000)this.velocityY = -6000;
        return false;
    }

    @Override
    public boolean panStop (float x, float y, int pointer, int button) {
        move = true;
        return false;
    }

    /**
     * Each call lowers the speed by 40 toward zero and then moves the camera by speed/40, with no
     * ScreenToView conversion. Example: from 6000, the steps are 149, 148, … down to 0. That takes
     * 150 calls and moves 11175 units in total.
     */
    public void moveUpdate(){
        if (!move)return;
        if (velocityY > 0){
            velocityY -= 40;
            MainClass.cameraLibrary.position.y += velocityY / 40;
            // An overshoot past zero is set to 0, so the next branch cannot reverse direction
            // within the same call.
            if (velocityY < 0)velocityY = 0;
        }
        if (velocityY < 0){
            velocityY += 40;
            MainClass.cameraLibrary.position.y += velocityY / 40;
            if (velocityY > 0)velocityY = 0;
        }

        // These are the same top and bottom limits as in pan, applied after the momentum step.
        if (MainClass.cameraLibrary.position.y > 960)MainClass.cameraLibrary.position.y = 960;
        if (MainClass.cameraLibrary.position.y < libraryScreen.yLast[libraryScreen.activeCategory] - 960 + 260 + LibraryScreen.sizePicture + (libraryScreen.activeCategory == 17 || libraryScreen.activeCategory == 18 ? -100 : 0))MainClass.cameraLibrary.position.y = libraryScreen.yLast[libraryScreen.activeCategory] - 960 + 260 + LibraryScreen.sizePicture + (libraryScreen.activeCategory == 17 || libraryScreen.activeCategory == 18 ? -100 : 0);
        libraryScreen.updateSliderPos();
    }

    @Override
    public boolean pinch (Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
        return false;
    }

    @Override
    public void pinchStop () {

    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        // Each wheel unit counts as 100 screen pixels. A negative amountY raises the camera.
        MainClass.cameraLibrary.translate(0, Utility.ScreenToView(-amountY*100));

        if (MainClass.cameraLibrary.position.y > 960)MainClass.cameraLibrary.position.y = 960;
        if (MainClass.cameraLibrary.position.y < libraryScreen.yLast[libraryScreen.activeCategory] - 960 + 260 + LibraryScreen.sizePicture + (libraryScreen.activeCategory == 17 || libraryScreen.activeCategory == 18 ? -100 : 0))MainClass.cameraLibrary.position.y = libraryScreen.yLast[libraryScreen.activeCategory] - 960 + 260 + LibraryScreen.sizePicture + (libraryScreen.activeCategory == 17 || libraryScreen.activeCategory == 18 ? -100 : 0);

        libraryScreen.updateSliderPos();

        return false;
    }
}
