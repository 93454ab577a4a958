/*
 * Maps the gestures reported by TouchControl onto the game. Presses, moves and taps go to the HUD;
 * a press or tap also picks a left or right side in button modes. Horizontal and diagonal swipes
 * pick a side in swipe modes, drags orbit the menu camera and pinches set the scene zoom. Side
 * choices reach the current GameScene's touch handlers only while the play screen is shown and the
 * level has not ended.
 */
package veltanor.alexey.pribcess_multi_race;

public class GameTouchControl extends TouchControl {
    public GameTouchControl(int w, int h) {
        // The tap and swipe threshold scales with screen size: 1080x1920 gives (1080 + 1920) / 20
        // = 150 px.
        tapSlop = (w + h) / 20;
    }

    void updateButtonSide(float x){
        // The current level must be a GameScene here, since the cast runs before any screen check.
        GameScene gameScene = (GameScene) MyApplication.getInstance().getCurrentLevel();
        // Button modes only; in pure swipe mode taps do not steer.
        if(MyApplication.getInstance().getMeshView().renderer.hud.currentScreen == MyApplication.getInstance().getMeshView().renderer.hud.playScreen && !gameScene.ended
                && (MainActivity.controlMode == MainActivity.ControlMode.buttons || MainActivity.controlMode == MainActivity.ControlMode.buttonsAndSwipes)) {
            // The right half of the view width selects true, the left half false.
            boolean right = x > MyApplication.getInstance().getMeshView().renderer.viewWidth / 2;
            for (GameScene.TouchHandler touchHandler : gameScene.touchHandlers) {
                touchHandler.onSideSelected(right);
            }
        }
    }

    @Override
    public void onReleased(float x, float y) {
        MyApplication.getInstance().getMeshView().renderer.hud.onPointerUp();
    }

    @Override
    public void onVerticalSwipe(boolean up) {

    }

    @Override
    public void onDiagonalSwipe(boolean leftToRight, boolean up) {
        // Diagonal swipes steer by their horizontal direction only; the vertical part is dropped.
        onHorizontalSwipe(leftToRight);
    }

    @Override
    public void onPinch(float scale) {
        // The scale arrives already clamped to 0..1 by TouchControl.
        MyApplication.getInstance().getMeshView().renderer.scene.zoom = scale;
    }

    @Override
    public void onDrag(float dx, float dy) {
        // Drags move the camera only on the menu screen; elsewhere they do nothing.
        if (MyApplication.getInstance().getMeshView().renderer.hud.currentScreen == MyApplication.getInstance().getMeshView().renderer.hud.menuScreen) {
            // Menu scrolling keeps cameraElevation between minOffsetY and maxOffsetY; the yaw is
            // unclamped.
            MyApplication.getInstance().getMeshView().renderer.scene.cameraElevation = Math.max(MyApplication.getInstance().getMeshView().renderer.scene.minOffsetY, Math.min(MyApplication.getInstance().getMeshView().renderer.scene.maxOffsetY, MyApplication.getInstance().getMeshView().renderer.scene.cameraElevation + dy));
            MyApplication.getInstance().getMeshView().renderer.scene.cameraYaw -= dx;
        }
    }
    @Override
    public void onHorizontalSwipe(boolean leftToRight) {
        GameScene gameScene = (GameScene) MyApplication.getInstance().getCurrentLevel();
        // Swipe modes only; leftToRight true picks the same side as a tap on the right half.
        if(MyApplication.getInstance().getMeshView().renderer.hud.currentScreen == MyApplication.getInstance().getMeshView().renderer.hud.playScreen && !gameScene.ended
                && (MainActivity.controlMode == MainActivity.ControlMode.swipes || MainActivity.controlMode == MainActivity.ControlMode.buttonsAndSwipes)) {
            for (GameScene.TouchHandler touchHandler : gameScene.touchHandlers) {
                touchHandler.onSideSelected(leftToRight);
            }
        }
    }

    @Override
    public void onMove(float x, float y) {
        MyApplication.getInstance().getMeshView().renderer.hud.setPointer(x, y);
        MyApplication.getInstance().getMeshView().renderer.hud.dispatchPointer(x, y);
    }

    @Override
    public void onTap(float x, float y) {
        // The side is picked before the HUD handles the click.
        updateButtonSide( x);
        MyApplication.getInstance().getMeshView().renderer.hud.onClick(x, y);
    }

    @Override
    public void onPressed(float x, float y) {
        // Steering responds at finger-down instead of waiting for release.
        updateButtonSide(x);
        MyApplication.getInstance().getMeshView().renderer.hud.setPointer(x, y);
        MyApplication.getInstance().getMeshView().renderer.hud.dispatchPointer(x, y);
    }
}
