/*
 * Builds and runs the settings screen: a backdrop panel, a frame, a version label, a close button,
 * a volume slider and a two-row control-mode choice, all drawn as sprites on the dispatcher's
 * view. Layout is in fractions of the view. Most elements take their size and position from the
 * rates panel, which picks a landscape or portrait rectangle by aspect ratio, so that panel must
 * be laid out first in each draw pass. Touches in onSelect change the music stream volume or the
 * static MainActivity.controlMode and redraw the affected sprites, while update() renders what
 * draw() last laid out. Leaving goes through onBack, which names the dispatcher's menuScreen as
 * the next screen.
 */
package veltanor.alexey.pribcess_multi_race.menu;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.Log;

import java.util.ArrayList;

import veltanor.alexey.pribcess_multi_race.MainActivity;
import veltanor.alexey.pribcess_multi_race.MyApplication;
import veltanor.alexey.pribcess_multi_race.R;
import veltanor.alexey.pribcess_multi_race.SoundManager;
import veltanor.alexey.pribcess_multi_race.graphics.TextureCache;

public class MenuScreen extends Screen {
// Variables:
    private TouchDispatcher dispatcher;
    private RatesPanel ratesPanel;
    private VersionLabel versionLabel;
    private FramePanel framePanel;
    private CloseButton closeButton;
    private VolumePanel volumePanel;
    private OptionGroup optionGroup;

// Functions:
    MenuScreen(TouchDispatcher dispatcher) {
        // Assigned before any element is built because every element's constructor reads
        // dispatcher.view through this outer field.
        this.dispatcher = dispatcher;
        ratesPanel = new RatesPanel();
        versionLabel = new VersionLabel();
        framePanel = new FramePanel();
        closeButton = new CloseButton();
        volumePanel = new VolumePanel();
        // OptionGroup's field initializers also read dispatcher.view and create its textures and
        // heading sprite before its constructor adds the rows.
        optionGroup = new OptionGroup();
    }
//--------------------------------------------------------------------------------------------------
    @Override
    public void onEnter() {
        Log.i("TMP", "nextFragment= Settings");
        MyApplication.getInstance().getLogger().logScreen("Settings");
    }
//--------------------------------------------------------------------------------------------------
    @Override
    void onSelect(float x, float y) {
        // The highlight follows the finger: each select re-tests the close button, so sliding off
        // it clears the highlight again.
        closeButton.setHighlighted(closeButton.hitTest(x, y));
        // The volume hit zone is exactly the icon's width but extends two icon heights on each
        // side of its centre, making the thin track easier to hit. Because x stays strictly inside
        // the track width, the fraction computed in VolumeBar.onClick stays between 0 and 1.
        if (Math.abs(x - volumePanel.icon.centerX) < volumePanel.icon.width / 2 &&
                Math.abs(y - volumePanel.icon.centerY) < volumePanel.icon.height * 2) {
            volumePanel.bar.onClick(x, y);
        }
        // Touching a label or its toggle selects the same mode. The whole group is redrawn because
        // the on/off textures are chosen only in SwipeOption.draw, so render() alone would keep
        // showing the previous choice.
        for (OptionGroup.OptionLabel l : optionGroup.labels) {
            if(l.hitTest(x, y)) {
                MainActivity.controlMode = l.mode;
                optionGroup.draw();
            }
        }
        // Toggles are listed in the same order as the labels, so index 0 is swipes and index 1 is
        // buttons in both lists.
        for (MenuScreen.OptionGroup.SwipeOption o : optionGroup.swipeOptions) {
            if(o.hitTest(x, y)) {
                MainActivity.controlMode = o.mode;
                optionGroup.draw();
            }
        }
    }
//--------------------------------------------------------------------------------------------------
    @Override
    void onMove(float x, float y, long dt) {
    }
//--------------------------------------------------------------------------------------------------
    @Override
    void update() {
        // render() is called on every element each update, after draw(); the volume panel instead
        // checks whether the volume changed and only then redraws.
        ratesPanel.render();
        versionLabel.render();
        framePanel.render();
        closeButton.render();
        volumePanel.update();
        optionGroup.render();
    }
//--------------------------------------------------------------------------------------------------
    @Override
    void onClick(float x, float y) {
        // Only the close button responds to onClick; volume and mode changes are made in onSelect.
        if (closeButton.hitTest(x, y)) {
            closeButton.onClick();
        }
    }
//--------------------------------------------------------------------------------------------------
    @Override
    public void draw() {
        // Order matters: ratesPanel.draw() sets the reference rectangle that most later elements
        // read, so drawing it later would lay them out from stale or initial values.
        ratesPanel.draw();
        versionLabel.draw();
        framePanel.draw();
        closeButton.draw();
        volumePanel.draw();
        optionGroup.draw();
    }
//--------------------------------------------------------------------------------------------------
    @Override
    void onShow() {
    }
//--------------------------------------------------------------------------------------------------
    @Override
    void onHide() {
    }
//--------------------------------------------------------------------------------------------------
    @Override
    void onDeselectAll() {
        // The close button is the only element on this screen that sets a highlight, so clearing
        // it resets all selection state.
        closeButton.setHighlighted(false);
    }
//--------------------------------------------------------------------------------------------------
    @Override
    public void onBack() {
        // Also reached from the close button, so both ways out of this screen take the same path.
        dispatcher.setNextScreen(dispatcher.menuScreen);
    }
//**************************************************************************************************
    private class RatesPanel extends Sprite {
    // Functions:
        RatesPanel() {
            // A plain textured backdrop with an opaque white vertex colour; the foreground and
            // highlight layers are removed.
            super(dispatcher.view, null);
            background.texture = dispatcher.view.shapeLibrary.new ResourceTexture(R.drawable.rates_fon);
            background.vertexColors = color = new float[]{1f, 1f, 1f, 1f};
            foreground = null;
            highlight = null;
        }
        public void draw() {
            // In landscape (aspect ratio above 1) the panel takes the middle half of the width at
            // full height. In portrait it takes the full width and half the height, centred at y
            // 0.4. These numbers are the reference box for most other elements.
            if (dispatcher.view.aspectRatio > 1f) {
                this.centerX = 0.5f;
                this.centerY = 0.5f;
                this.width = 0.5f;
                this.height = 1f;
            }
            else {
                centerX = 0.5f;
                centerY = 0.4f;
                width = 1f;
                height = 0.5f;
            }
            super.draw();
        }
        @Override
        public void onClick() {
        }
    }
//**************************************************************************************************
    private class VersionLabel extends Sprite {
    // Variables:
        TextureCache.CacheEntry texture;
    // Functions:
        private VersionLabel() {
            // A text-only sprite: the background and highlight layers are removed and only the
            // foreground carries the string texture.
            super(dispatcher.view, null);
            background = null;
            highlight = null;
            sizeRatio[0] = sizeRatio[1] = 1.f;
        }
        public void draw() {
            // The text texture is built once, on the first draw, and then reused. scale is a
            // one-element array passed to the StringTexture constructor, and its value is then
            // copied into the sprite.
            if (texture == null) {
                float[] scale = new float[1];
                String str = "";
                // The version name comes from the package manager. If any step throws, the stack
                // trace is printed and the texture is still built from whatever str holds, so the
                // label always gets a texture.
                try {
                    str = MyApplication.getContext().getString(R.string.version) + ":  " +
                            MyApplication.getContext().getPackageManager().getPackageInfo(
                            MyApplication.getContext().getPackageName(), 0).versionName;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                texture = dispatcher.view.shapeLibrary.new StringTexture(str,
                        dispatcher.view.fontSize * 2, Color.YELLOW,
                        scale, dispatcher.view.fontSize * 2);
                this.scale = scale[0];
                foreground.texture = texture;
            }
            // Landscape: a 0.25 by 0.1 box centred at y 0.07. Portrait: aligned with the rates
            // panel's lower-y edge, for example 0.4 - 0.25 + 0.035 = 0.185.
            if (dispatcher.view.aspectRatio > 1f) {
                width = 0.25f;
                height = 0.1f;
                centerX = 0.5f;
                centerY = height * 0.7f;
            }
            else {
                width = 0.5f;
                height = 0.07f;
                centerX = 0.5f;
                centerY = ratesPanel.centerY - ratesPanel.height / 2 + height / 2;
            }
            super.draw();
        }
        @Override
        public void onClick() {

        }
    }
//**************************************************************************************************
    private class FramePanel extends Sprite {
    // Functions:
        FramePanel() {
            super(dispatcher.view, null);
            background.texture = dispatcher.view.shapeLibrary.new ResourceTexture(R.drawable.frame1);
            background.vertexColors = color = new float[]{1f, 1f, 1f, 1f};
            foreground = null;
            highlight = null;
        }
        public void draw() {
            // The frame shares the backdrop's centre and sits just inside it: 0.45 by 0.7 against
            // 0.5 by 1 in landscape, and 0.9 by 0.35 against 1 by 0.5 in portrait.
            if (dispatcher.view.aspectRatio > 1.f) {
                centerX = 0.5f; centerY = 0.5f; width = 0.45f; height = 0.7f;
            }
            else {
                centerX = 0.5f; centerY = 0.4f; width = 0.9f; height = 0.35f;
            }
            super.draw();
        }
        @Override
        public void onClick() {

        }
    }
//**************************************************************************************************
    private class CloseButton extends Sprite {
        TextureCache.CacheEntry texture;
    // Functions:
        private CloseButton() {
            // Unlike the text labels, this keeps the layers Sprite builds, which gives
            // setHighlighted from onSelect something to show.
            super(dispatcher.view, null);
        }
        public void draw() {
            if (texture == null) {
                float[] scale = new float[1];
                texture = dispatcher.view.shapeLibrary.new StringTexture(MyApplication.getContext().getString(R.string.Close),
                        dispatcher.view.fontSize * 2, -1,
                        scale, dispatcher.view.fontSize * 2);
                this.scale = scale[0];
                foreground.texture = texture;
            }
            if (dispatcher.view.aspectRatio > 1f) {
            }
            else {

            }
            // Sized and placed from the rates panel: 0.25 by 0.15 at y 0.92 in landscape, and 0.5
            // by 0.075 at y 0.61 in portrait.
            width = ratesPanel.width * 0.5f;
            height = ratesPanel.height * 0.15f;
            centerX = 0.5f;
            centerY = ratesPanel.centerY + ratesPanel.height * 0.42f;
            super.draw();
        }
        @Override
        public void onClick() {
            // Delegates to the screen's onBack so the button and onBack share one exit path.
            onBack();
        }
    }
//**************************************************************************************************
    private class VolumePanel {
    // Variables:
        VolumeLabel label;
        VolumeIcon  icon;
        VolumeBar   bar;
        /**
         * The last volume the bar was drawn with. VolumeBar.draw writes it and update compares
         * against it; it is 0 until the first draw.
         */
        float volume;
    // Functions:
        VolumePanel () {
            label = new VolumeLabel();
            icon = new VolumeIcon();
            bar = new VolumeBar();
        }
        void draw () {
            label.draw();
            icon.draw();
            bar.draw();
        }
        void update() {
            // Redraws only when the system volume no longer matches the cached value, for example
            // after a change made outside this screen, then renders all three parts every frame.
            if (MyApplication.getInstance().getSound().getSystemVolume() != volume) draw();
            label.render();
            icon.render();
            bar.render();
        }
//**************************************************************************************************
        private class VolumeLabel extends Sprite {
        // Variables:
            TextureCache.CacheEntry texture;
        // Functions:
            private VolumeLabel() {
                super(dispatcher.view, null);
                background = null;
                highlight = null;
                sizeRatio[0] = sizeRatio[1] = 1.f;
            }
            public void draw() {
                if (texture == null) {
                    float[] scale = new float[1];
                    texture = dispatcher.view.shapeLibrary.new StringTexture(
                            MyApplication.getContext().getString(R.string.volume),
                            dispatcher.view.fontSize * 2, -1,
                            scale, dispatcher.view.fontSize * 2);
                    this.scale = scale[0];
                    foreground.texture = texture;
                }
                // Left column: shifted a quarter of the panel width left of 0.5, with a y offset
                // of -0.25 panel heights from the panel centre.
                width = ratesPanel.width * 0.3f;
                height = ratesPanel.height * 0.15f;
                centerX = 0.5f - ratesPanel.width * 0.25f;
                centerY = ratesPanel.centerY - ratesPanel.height * 0.25f;
                super.draw();
            }
            @Override
            public void onClick() {

            }
        }
//**************************************************************************************************
        private class VolumeIcon extends Sprite {
        // Functions:
            VolumeIcon() {
                super(dispatcher.view, null);
                background.texture = dispatcher.view.shapeLibrary.new ResourceTexture(R.drawable.button_0_fon);
                background.vertexColors = color = new float[]{1f, 1f, 1f, 1f};
                highlight = null;
                foreground = null;
            }
            public void draw() {
                // The icon is the slider track: 0.45 panel widths long and 0.03 panel heights
                // thin, 0.2 widths right of centre, at -0.28 panel heights, next to the label's
                // -0.25.
                width = ratesPanel.width * 0.45f;
                height = ratesPanel.height * 0.03f;
                centerX = 0.5f + ratesPanel.width * 0.2f;
                centerY = ratesPanel.centerY - ratesPanel.height * 0.28f;
                super.draw();
            }
            @Override
            public void onClick() {

            }
        }
//**************************************************************************************************
        private class VolumeBar extends Sprite {
        // Functions:
            VolumeBar() {
                super(dispatcher.view, null);
                background.texture = dispatcher.view.shapeLibrary.new ResourceTexture(R.drawable.button_0_fon);
                // A green vertex colour separates the fill from the track, which uses the same
                // texture in white.
                background.vertexColors = color = new float[]{0f, 1f, 0f, 1f};
                highlight = null;
                foreground = null;
        }
            public void draw() {
                // Taking the volume as a 0..1 fraction, the fill is that fraction of the track's
                // width, and centerX is shifted so both left edges match. With a landscape track
                // 0.225 wide at x 0.6 and volume 0.5, the fill is 0.1125 wide at x 0.54375, and
                // both left edges sit at 0.4875.
                volume = MyApplication.getInstance().getSound().getSystemVolume();
                width = icon.width * volume;
                height = icon.height;
                centerX = icon.centerX - 0.5f * icon.width * (1 - volume);
                centerY = icon.centerY;
                super.draw();
            }
            @Override
            public void onClick() {
            }
            void onClick(float x, float y) {
                // Maps x linearly across the track: left edge 0, centre 0.5, right edge 1. The
                // product with the stream maximum is truncated to an int, so 0.5 with a maximum of
                // 15 gives 7.
                float vol = (x - icon.centerX) / icon.width + 0.5f;
                AudioManager am = (AudioManager) MyApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
                am.setStreamVolume(AudioManager.STREAM_MUSIC,
                        (int) (vol * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
                // The sound manager rereads the system volume before draw() fetches it again for
                // the fill width.
                SoundManager.readSystemVolume();
                draw();
            }
        }
    }
//**************************************************************************************************
    private class OptionGroup {
        /**
         * List order fixes the rows, because each label's draw uses indexOf: swipes is row 0 and
         * buttons is row 1.
         */
        ArrayList<OptionLabel> labels = new ArrayList<>();
        ArrayList<SwipeOption> swipeOptions = new ArrayList<>();
        /**
         * Both toggles share these textures. They are initialized before the constructor body
         * runs, so the toggles can take offTexture as their initial foreground.
         */
        TextureCache.CacheEntry offTexture = dispatcher.view.shapeLibrary.new ResourceTexture(R.drawable.off);
        TextureCache.CacheEntry onTexture = dispatcher.view.shapeLibrary.new ResourceTexture(R.drawable.on);
        ControlTypeOption controlTypeOption = new ControlTypeOption();
        OptionGroup() {
            labels.add(new OptionLabel(MyApplication.getContext().getString(R.string.swipes),
                    MainActivity.ControlMode.swipes));
            labels.add(new OptionLabel(MyApplication.getContext().getString(R.string.butons),
                    MainActivity.ControlMode.buttons));
            // One toggle per mode, in the same order as the labels, so each toggle sits on its
            // label's row.
            swipeOptions.add(new SwipeOption(MainActivity.ControlMode.swipes));
            swipeOptions.add(new SwipeOption(MainActivity.ControlMode.buttons));
        }
        void draw() {
            controlTypeOption.draw();
            for (OptionLabel l : labels) {
                l.draw();
            }
            for (OptionGroup.SwipeOption o : swipeOptions)
                o.draw();
        }
        void render() {
            controlTypeOption.render();
            for (OptionLabel l : labels) {
                l.render();
            }
            for (SwipeOption o : swipeOptions)
                o.render();
        }
        private class ControlTypeOption extends Sprite {
        // Variables:
            TextureCache.CacheEntry texture;
        // Functions:
            private ControlTypeOption() {
                super(dispatcher.view, null);
                background = null;
                highlight = null;
                sizeRatio[0] = sizeRatio[1] = 1.f;
            }
            public void draw() {
                if (texture == null) {
                    float[] scale = new float[1];
                    texture = dispatcher.view.shapeLibrary.new StringTexture(
                            MyApplication.getContext().getString(R.string.controlType),
                            dispatcher.view.fontSize * 2, -1,
                            scale, dispatcher.view.fontSize * 2);
                    this.scale = scale[0];
                    foreground.texture = texture;
                }
                // Shares the volume label's column and size. Its y offset of -0.05 panel heights
                // places it between the two option rows at -0.1 and +0.05.
                width = ratesPanel.width * 0.3f;
                height = ratesPanel.height * 0.15f;
                centerX = 0.5f - ratesPanel.width * 0.25f;
                centerY = ratesPanel.centerY - ratesPanel.height * 0.05f;
                super.draw();
            }
            @Override
            public void onClick() {
            }
        }
        private class OptionLabel extends Sprite {
        // Variables:
            TextureCache.CacheEntry texture;
            String text;
            MainActivity.ControlMode mode;
        // Functions:
            private OptionLabel(String text, MainActivity.ControlMode mode) {
                super(dispatcher.view, null);
                this.text = text;
                this.mode = mode;
                background = null;
                highlight = null;
                sizeRatio[0] = sizeRatio[1] = 1.f;
            }
            public void draw() {
                if (texture == null) {
                    float[] scale = new float[1];
                    texture = dispatcher.view.shapeLibrary.new StringTexture(text,
                            dispatcher.view.fontSize * 2, -1,
                            scale, dispatcher.view.fontSize * 2);
                    this.scale = scale[0];
                    foreground.texture = texture;
                }
                // Right column. Each row sits at -0.1 + 0.15 × list index panel heights from the
                // panel centre, so in landscape (height 1, centre 0.5) swipes is at 0.4 and
                // buttons at 0.55.
                width = ratesPanel.width * 0.3f;
                height = ratesPanel.height * 0.15f;
                centerX = 0.5f + ratesPanel.width * 0.25f;
                centerY = ratesPanel.centerY - ratesPanel.height * 0.1f +
                        ratesPanel.height * 0.15f * labels.indexOf(this);
                super.draw();
            }
            @Override
            public void onClick() {
            }
        }
        private class SwipeOption extends Sprite {
            MainActivity.ControlMode mode;
            private SwipeOption(MainActivity.ControlMode m) {
                super(dispatcher.view, offTexture);
                mode = m;
                background = null;
                highlight = null;
                sizeRatio[0] = sizeRatio[1] = 1.f;
            }
            public void draw() {
                // The on texture is shown only when this toggle's mode equals the static
                // MainActivity.controlMode, and the two toggles hold different modes, so at most
                // one is on.
                this.foreground.texture = mode == MainActivity.controlMode ?
                        onTexture :
                        offTexture;
                // Middle column at half the label width, on the same rows as the labels.
                width = ratesPanel.width * 0.15f;
                height = ratesPanel.height * 0.15f;
                centerX = 0.5f;
                centerY = ratesPanel.centerY - ratesPanel.height * 0.1f +
                        ratesPanel.height * 0.15f * swipeOptions.indexOf(this);
                super.draw();
            }
            @Override
            public void onClick() {
            }
        }
    }
}
