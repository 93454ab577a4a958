/*
 * Overlays two steering buttons on the running game and logs the current level index on entry.
 * update() renders them only in the buttons or buttons-and-swipes control modes. The screen
 * ignores taps, moves and selection itself, and back returns to the menu screen.
 */
package veltanor.alexey.pribcess_multi_race.menu;

import android.util.Log;

import veltanor.alexey.pribcess_multi_race.MainActivity;
import veltanor.alexey.pribcess_multi_race.MyApplication;
import veltanor.alexey.pribcess_multi_race.R;
import veltanor.alexey.pribcess_multi_race.graphics.ShaderPrograms;

public class PlayScreen extends Screen {
	private TouchDispatcher owner;
	private RightButton rightButton;
	private LeftButton leftButton;

	PlayScreen(TouchDispatcher dispatcher) {
		this.owner = dispatcher;
        this.rightButton = new RightButton();
        this.leftButton = new LeftButton();
	}

	@Override
	public void onEnter() {
		Log.i("TMP", "nextFragment= Play");
		// The level index is joined straight onto the text; e.g. index 3 logs "Play level3".
		MyApplication.getInstance().getLogger().logScreen("Play level" + MyApplication.getInstance().getCurrentLevel().levelIndex);
	}

	@Override
	void onSelect(float x, float y) {
	}

	@Override
	void onMove(float x, float y, long time) {
	}

	@Override
	void update() {
        // Buttons are rendered only in button control modes, while draw() always runs regardless
        // of mode.
        if (MainActivity.controlMode == MainActivity.ControlMode.buttons
                || MainActivity.controlMode == MainActivity.ControlMode.buttonsAndSwipes) {
            rightButton.render();
            leftButton.render();
        }
    }

	@Override
	void onClick(float x, float y) {
	}

	@Override
	void draw() {
		rightButton.draw();
		leftButton.draw();
	}

	@Override
	void onShow() {

	}

	@Override
	void onHide() {

	}

	@Override
	void onDeselectAll() {

	}

    @Override
    public void onBack() {
        owner.setNextScreen(owner.menuScreen);
    }

    /**
     * Sits at x = 0.7, opposite the left button at 0.3, and recomputes its layout on every render.
     */
    private class RightButton extends Sprite {
		private RightButton() {
			super(owner.view, owner.view.shapeLibrary.new ResourceTexture(R.drawable.button_r));
            background = null;
            highlight = null;
		}

		@Override
		public void draw() {
            // Landscape makes it 0.25 wide and 0.3 high (width * 1.2); portrait makes it 0.3 wide
            // and 0.2 high (width / 1.5) at y = 0.8.
            if (owner.view.aspectRatio > 1) { // ширина > высота
                centerX = 0.7f;
                centerY = 0.7f;
                width = 0.25f;
                height = width * 1.2f;
            } else {
                centerX = 0.7f;
                centerY = 0.8f;
                width = 0.3f;
                height = width / 1.5f;
            }

			super.draw();
		}

		@Override
		public void onClick() {

		}

		@Override
		public void render() {
			// Draws first so this frame's layout is in place when the base render runs.
			draw();
			super.render();
		}

	}//class Rightbutton

    private class LeftButton extends Sprite {
        private LeftButton() {
            // Uses the same resource as RightButton; the flip in draw() turns it to face the other
            // way.
            super(owner.view, owner.view.shapeLibrary.new ResourceTexture(R.drawable.button_r));
            background = null;
            highlight = null;
        }

        @Override
        public void draw() {
            if (owner.view.aspectRatio > 1) { // ширина > высота
                centerX = 0.3f;
                centerY = 0.7f;
                width = 0.25f;
                height = width * 1.2f;
            } else {
                centerX = 0.3f;
                centerY = 0.8f;
                width = 0.3f;
                height = width / 1.5f;
            }

            // The flip comes after super.draw(), so it changes the matrix as that call leaves it.
            super.draw();
            // mirror the right-arrow texture horizontally
			ShaderPrograms.scale(-1, 1, 1, matrix);
        }

        @Override
        public void onClick() {

        }

        @Override
        public void render() {
            // draw() runs first so the layout and mirrored matrix are set before render.
            draw();
            super.render();
        }

    }//class Leftbutton


}
