/*
 * Runs the main menu: a start button, paint and settings buttons, a score counter, a level
 * carousel that scrolls sideways, and a leaderboard overlay with a login field and an on-screen
 * keyboard. The screen's draw lays everything out. Its per-frame update animates and renders each
 * part and builds the leaderboard overlay once setRates has supplied a list. Touch input reaches
 * the parts through onSelect, onMove, onClick and onDeselectAll. Each list is virtualised: cells
 * sit in SparseArrays keyed by index, are created as they scroll into range, and release their
 * textures as they leave. Both lists share one inertia scheme: drags set a velocity, friction
 * decays it, and a small final velocity snaps the position to a whole index.
 */
package veltanor.alexey.pribcess_multi_race.menu;

import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import veltanor.alexey.pribcess_multi_race.GameRateClient;
import veltanor.alexey.pribcess_multi_race.MainActivity;
import veltanor.alexey.pribcess_multi_race.MyApplication;
import veltanor.alexey.pribcess_multi_race.R;
import veltanor.alexey.pribcess_multi_race.util.SettingsStore;
import veltanor.alexey.pribcess_multi_race.graphics.GameRenderer;
import veltanor.alexey.pribcess_multi_race.graphics.ShaderPrograms;
import veltanor.alexey.pribcess_multi_race.graphics.TextureCache;

/**
 * The sprites list drives hit testing, highlighting and rendering for the three bottom buttons,
 * the level title and, once the overlay exists, the page button. The counter, level items,
 * leaderboard cells and keys are handled separately.
 */
public class SplashScreen extends Screen {
    /**
     * Set through setRates. It is compared by reference with lastRates, so passing a new list
     * object rebuilds every cell even when its contents are equal to the old list.
     */
    List<GameRateClient.RateConnection.RateEntry> rates;
    /**
     * Holds the list the current leaderboard cells were built from. RatesList.layout assigns it
     * only after the old textures have been released.
     */
    List<GameRateClient.RateConnection.RateEntry> lastRates;
    /**
     * Stays null until update sees a non-null rates list. onMove, onClick, onHide and onShow check
     * it before touching the overlay, and onShow connects the rate client only while it is still
     * null.
     */
    private RatesOverlay ratesOverlay;

    /**
     * Leaderboard panel. Most parts take their size and position as fractions of the
     * RatesBackground sprite, and that sprite slides vertically with the animated page value.
     * Moving it therefore moves the frame, the hint, the name field and the page button together.
     */
    private class RatesOverlay {
        /**
         * Edits the login stored under the "login" setting. editPosition is the index of the
         * character the cursor sits after, with -1 meaning before the first character; inserts go
         * after it and backspace deletes the character at it.
         */
        class Keyboard {
            /**
             * Draws one key and applies it to the login. The sentinel keys Ok, back and up are
             * recognised by reference comparison with the Keyboard's label fields, so they must be
             * built from those exact String instances.
             */
            class KeyButton extends Sprite {
                int row, column;
                String label;
                TextureCache.CacheEntry lowerTexture, upperTexture;

                /**
                 * row and column must match the key's real position in Keyboard.rows, because draw
                 * divides the width by the size of rows.get(row) and offsets by column.
                 */
                KeyButton(String label, int row, int column) {
                    super(dispatcher.view, null);
                    this.row = row;
                    this.column = column;
                    this.label = label;
                    background.texture = dispatcher.view.shapeLibrary.new ResourceTexture(R.drawable.frame1);
                    this.highlight = null;
                    background.vertexColors = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                    sizeRatio[0] = 0.9f;
                }

                @Override
                public void draw() {
                    // Textures are built lazily on the first draw, when the view's shape library
                    // and font size are available. The back and up keys use images and share one
                    // texture for both cases; every other key, Ok included, gets separate upper-
                    // and lower-case text textures.
                    if (lowerTexture == null) {
                        float[] scaleReturn = new float[1];
                        scaleReturn[0] = 1.0f;
                        if (label == backLabel) {
                            lowerTexture = dispatcher.view.shapeLibrary.new ResourceTexture(R.drawable.back);
                            upperTexture = lowerTexture;
                        } else if (label == upLabel) {
                            lowerTexture = dispatcher.view.shapeLibrary.new ResourceTexture(R.drawable.up);
                            upperTexture = lowerTexture;
                        } else {
                            upperTexture = dispatcher.view.shapeLibrary.new StringTexture(label.toUpperCase(), dispatcher.view.fontSize, Color.WHITE, scaleReturn, dispatcher.view.fontSize);
                            lowerTexture = dispatcher.view.shapeLibrary.new StringTexture(label, dispatcher.view.fontSize, Color.WHITE, scaleReturn, dispatcher.view.fontSize);
                            ((TextureCache.StringTexture) upperTexture).pow2Size = ((TextureCache.StringTexture) lowerTexture).pow2Size = Math.max(((TextureCache.StringTexture) upperTexture).pow2Size, ((TextureCache.StringTexture) lowerTexture).pow2Size);
                        }
                        // scaleReturn works as an out-parameter. For image keys nothing writes to
                        // it and scale stays 1.0; for text keys the StringTexture constructor
                        // receives the array.
                        scale = scaleReturn[0];
                        foreground.texture = lowerTexture;
                        // Removes the blue component from the key label's tint, which stays
                        // constant after the first draw.
                        foreground.vertexColors[2] = 0;
                    }
                    // Each row splits the full width evenly. A 10-key row gives width 0.1, and
                    // column 3 then has centerX 0.05 + 0.3 = 0.35. The 7-key row 0 gives keys
                    // about 0.143 wide. Rows are 0.07 high, so row 0 has centerY 0.965 and row 4
                    // has 0.685.
                    width = 1.0f / rows.get(row).size();
                    height = 0.07f;
                    centerX = width / 2.0f + width * column;
                    centerY = 1.0f - height / 2.0f - height * row;
                    super.draw();
                }

                @Override
                public void onClick() {
                    // The login is read fresh on every click, so the keyboard always edits the
                    // value currently stored in settings.
                    String text = MainActivity.getLogin();

                    // Clamps the cursor into [-1, length-1] before the edit. On an empty login
                    // both bounds give -1, so an insert goes to the front and backspace does
                    // nothing.
                    editPosition = Math.max(-1, editPosition);
                    editPosition = Math.min(text.length() - 1, editPosition);

                    // Ok only hides the keyboard. The text is already saved after every keystroke.
                    if (label == okLabel)
                        active = false;
                    else if (label == backLabel) {
                        // Backspace removes the character at editPosition and moves the cursor one
                        // left. For "abc" with editPosition 1, the result is "ac" with
                        // editPosition 0. With editPosition -1 there is nothing before the cursor,
                        // so nothing happens.
                        if (editPosition > -1) {
                            int prev = editPosition;
                            String newText = text.substring(0, editPosition) + text.substring(editPosition + 1, text.length());
                            SettingsStore.putString("login", MyApplication.getContext(), newText);
                            editPosition = prev - 1;
                        }
                    } else if (label == upLabel)
                        uppercase = !uppercase;
                    else {
                        // Inserts stop once the login is longer than 15 characters. A 15-character
                        // login still accepts one more key, so the longest reachable login is 16
                        // characters.
                        if (text.length() > 15)
                            return;
                        // Inserts the key just after editPosition. For "ac" with editPosition 0,
                        // typing "b" gives "abc". The upper-case form is used only while shift is
                        // on, and shift turns off after one character; since uppercase starts
                        // true, the first typed character is capitalised.
                        String newText = text.substring(0, editPosition + 1) + (uppercase ? label.toUpperCase() : label) + text.substring(editPosition + 1, text.length());
                        SettingsStore.putString("login", MyApplication.getContext(), newText);
                        // RatesOverlay.this.keyboard is the Keyboard that owns this key, so this
                        // is the same counter the branches above read and clamp.
                        RatesOverlay.this.keyboard.editPosition++;
                        uppercase = false;
                    }
                    Log.d("TMP", "keyBoard.editPosition=" + RatesOverlay.this.keyboard.editPosition);
                }

                @Override
                public void render() {
                    // The texture is picked again on every render, so toggling up switches every
                    // key label on the next frame without rebuilding any texture.
                    foreground.texture = uppercase ? upperTexture : lowerTexture;
                    super.render();
                }
            }

            /**
             * Starts at 0 and is clamped by onClick, NameField.draw and placeCursor before each
             * use.
             */
            int editPosition;
            boolean active = false;
            /**
             * Shift is on at start, so the first character typed after the keyboard is created is
             * upper case.
             */
            boolean uppercase = true;
            /**
             * The outer index is the row number that KeyButton.draw uses to look up its row's
             * width.
             */
            ArrayList<ArrayList<Sprite>> rows = new ArrayList<>();
            /**
             * These sentinel strings are matched by reference, not with equals, in KeyButton.draw
             * and onClick.
             */
            String okLabel = "Ok", backLabel = "back", upLabel = "up";

            /**
             * Five rows are built in index order. Row 0 (punctuation and Ok) gets the largest
             * centerY and row 4 (digits) the smallest, so the digit row sits nearest the rest of
             * the overlay.
             */
            Keyboard() {
                ArrayList<Sprite> row = new ArrayList<>();
                row.add(new KeyButton("!", 0, 0));
                row.add(new KeyButton("@", 0, 1));
                row.add(new KeyButton("^", 0, 2));
                row.add(new KeyButton(".", 0, 3));
                row.add(new KeyButton("_", 0, 4));
                row.add(new KeyButton(",", 0, 5));
                row.add(new KeyButton(okLabel, 0, 6));
                rows.add(row);
                row = new ArrayList<>();
                row.add(new KeyButton(upLabel, 1, 0));
                row.add(new KeyButton("z", 1, 1));
                row.add(new KeyButton("x", 1, 2));
                row.add(new KeyButton("c", 1, 3));
                row.add(new KeyButton("v", 1, 4));
                row.add(new KeyButton("b", 1, 5));
                row.add(new KeyButton("n", 1, 6));
                row.add(new KeyButton("m", 1, 7));
                row.add(new KeyButton(backLabel, 1, 8));
                rows.add(row);
                row = new ArrayList<>();
                row.add(new KeyButton("a", 2, 0));
                row.add(new KeyButton("s", 2, 1));
                row.add(new KeyButton("d", 2, 2));
                row.add(new KeyButton("f", 2, 3));
                row.add(new KeyButton("g", 2, 4));
                row.add(new KeyButton("h", 2, 5));
                row.add(new KeyButton("j", 2, 6));
                row.add(new KeyButton("k", 2, 7));
                row.add(new KeyButton("l", 2, 8));
                rows.add(row);
                row = new ArrayList<>();
                row.add(new KeyButton("q", 3, 0));
                row.add(new KeyButton("w", 3, 1));
                row.add(new KeyButton("e", 3, 2));
                row.add(new KeyButton("r", 3, 3));
                row.add(new KeyButton("t", 3, 4));
                row.add(new KeyButton("y", 3, 5));
                row.add(new KeyButton("u", 3, 6));
                row.add(new KeyButton("i", 3, 7));
                row.add(new KeyButton("o", 3, 8));
                row.add(new KeyButton("p", 3, 9));
                rows.add(row);
                row = new ArrayList<>();
                row.add(new KeyButton("1", 4, 0));
                row.add(new KeyButton("2", 4, 1));
                row.add(new KeyButton("3", 4, 2));
                row.add(new KeyButton("4", 4, 3));
                row.add(new KeyButton("5", 4, 4));
                row.add(new KeyButton("6", 4, 5));
                row.add(new KeyButton("7", 4, 6));
                row.add(new KeyButton("8", 4, 7));
                row.add(new KeyButton("9", 4, 8));
                row.add(new KeyButton("0", 4, 9));
                rows.add(row);
            }

            /**
             * Lays out every key whether or not the keyboard is visible, so positions are current
             * as soon as it is shown.
             */
            void drawKeys() {
                for (ArrayList<Sprite> row : rows)
                    for (Sprite key : row)
                        key.draw();
            }

            /**
             * Keys are drawn only while active. SplashScreen.onClick checks the same flag before
             * it routes clicks to the keys.
             */
            void renderKeys() {
                if (!active) return;
                for (ArrayList<Sprite> row : rows)
                    for (Sprite key : row)
                        key.render();
            }
        }

        /**
         * Inner leaderboard frame. Its geometry bounds the visible rows, and its hit test in
         * onMove starts a vertical drag of the list.
         */
        private class RatesFrame extends Sprite {
            RatesFrame() {
                super(dispatcher.view, null);
                background.texture = null;
                background.vertexColors = color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                this.highlight = null;
                this.foreground = null;
            }

            @Override
            public void draw() {
                // Builds the texture lazily and caps it at the smaller view dimension in pixels.
                // The cast is needed because background.texture is declared as a CacheEntry.
                if (background.texture == null) {
                    int maxSize = (int) (Math.min(dispatcher.view.viewWidth, dispatcher.view.viewHeight) * 1.0f);
                    Log.d("TMP", "ratesRamka maxSize=" + maxSize);
                    background.texture = dispatcher.view.shapeLibrary.new ResourceTexture(R.drawable.frame1);
                    ((TextureCache.ResourceTexture) background.texture).maxSize = maxSize;
                }
                // The frame spans 95% of the background's width and 70% of its height and is
                // shifted by a tenth of the height. With a 0.5-high background, the frame is 0.35
                // high and sits 0.05 off the background's centre.
                centerX = RatesOverlay.this.background.centerX;
                centerY = RatesOverlay.this.background.centerY + RatesOverlay.this.background.height * 0.1f;
                width = RatesOverlay.this.background.width * 0.95f;
                height = RatesOverlay.this.background.height * 0.7f;
                super.draw();
            }

            @Override
            public void onClick() {
            }
        }

        /**
         * Prompt label shown to the left of the name field, on the same line (both use background
         * centerY minus 30% of its height).
         */
        class NameHint extends Sprite {
            TextureCache.CacheEntry hintTexture;

            NameHint() {
                super(dispatcher.view, null);
                this.background = null;
                this.highlight = null;
                sizeRatio[1] = 0.9f;
            }

            @Override
            public void draw() {
                // The prompt texture is built once, from the enterName string resource, with blue
                // removed from its tint.
                if (hintTexture == null) {
                    float[] scaleReturn = new float[1];
                    scaleReturn[0] = 0.0f;
                    hintTexture = dispatcher.view.shapeLibrary.new StringTexture(MyApplication.getContext().getString(R.string.enterName),
                            dispatcher.view.fontSize, Color.WHITE, scaleReturn, dispatcher.view.fontSize);
                    scale = scaleReturn[0];
                    foreground.texture = hintTexture;
                    foreground.vertexColors[2] = 0;
                }
                // Takes 30% of the background width, centred 20% of the width left of centre.
                // NameField uses +20% at the same height, so the two sit side by side.
                width = RatesOverlay.this.background.width * 0.3f;
                height = RatesOverlay.this.background.height * 0.12f;
                centerX = RatesOverlay.this.background.centerX - RatesOverlay.this.background.width * 0.2f;
                centerY = RatesOverlay.this.background.centerY - RatesOverlay.this.background.height * 0.3f;
                super.draw();
            }

            @Override
            public void onClick() {
            }
        }

        /**
         * Toggles the overlay page. It is the only overlay part added to the screen's sprites
         * list, so it gets its highlight, rendering and click handling from SplashScreen's loops
         * rather than from RatesOverlay.update.
         */
        class PageButton extends Sprite {
            TextureCache.CacheEntry labelTexture;

            PageButton() {
                super(dispatcher.view, null);
                sizeRatio[1] = 0.9f;
            }

            @Override
            public void draw() {
                if (labelTexture == null) {
                    float[] scaleReturn = new float[1];
                    scaleReturn[0] = 0.0f;
                    labelTexture = dispatcher.view.shapeLibrary.new StringTexture(MyApplication.getContext().getString(R.string.gameRates),
                            dispatcher.view.fontSize, Color.WHITE, scaleReturn, dispatcher.view.fontSize);
                    scale = scaleReturn[0];
                    foreground.texture = labelTexture;
                }
                // 60% of the background width, placed 43% of the background height below its
                // centre, the lowest of the overlay's parts.
                width = RatesOverlay.this.background.width * 0.6f;
                height = RatesOverlay.this.background.height * 0.12f;
                centerX = RatesOverlay.this.background.centerX;
                centerY = RatesOverlay.this.background.centerY - RatesOverlay.this.background.height * 0.43f;
                super.draw();
            }

            @Override
            public void onClick() {
                // Switches page between 1 and 0. RatesOverlay.update then moves pageProgress
                // toward the new value in steps, and the keyboard is hidden so it does not remain
                // over the moving panel.
                RatesOverlay.this.page = (RatesOverlay.this.page + 1) % 2;
                keyboard.active = false;
            }
        }

        /**
         * Panel background whose vertical position follows lastPage. Every other overlay sprite
         * measures itself from this sprite's width, height and centre.
         */
        private class RatesBackground extends Sprite {
            RatesBackground() {
                super(dispatcher.view, null);
                background.texture = null;
                background.vertexColors = color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                this.highlight = null;
                this.foreground = null;
            }

            @Override
            public void onClick() {
            }

            @Override
            public void draw() {
                // Lazily loads the background image, capped at the smaller view dimension.
                if (background.texture == null) {
                    int fonMaxSize = (int) (Math.min(dispatcher.view.viewWidth, dispatcher.view.viewHeight) * 1.0f);
                    Log.d("TMP", "ratesfon maxSize=" + fonMaxSize);
                    background.texture = dispatcher.view.shapeLibrary.new ResourceTexture(R.drawable.rates_fon);
                    ((TextureCache.ResourceTexture) background.texture).maxSize = fonMaxSize;
                }
                // With aspectX above 1 the panel is 0.5 by 0.5, and centerY = 0.75 + 0.425 *
                // lastPage. That gives 0.75 at page 0, 1.175 at page 1, and 1.6 for the initial
                // lastPage of 2.
                if (dispatcher.view.aspectX > 1) {
                    width = 0.5f;
                    height = 0.5f;
                    centerX = 0.5f;
                    centerY = 1f - height / 2 + height * 0.85f * lastPage;
                } else {
                    centerX = 0.5f;
                    centerY = 1f - height / 2 + height * 0.85f * lastPage;
                    width = 1.0f;
                    height = 0.5f;
                }

                super.draw();
            }
        }

        /**
         * The amount pageProgress moves toward page on each update.
         */
        float pageStep = 0.1f;
        /**
         * The page value last used for layout. It starts at 2, unlike pageProgress, so the first
         * update always runs a full draw.
         */
        float lastPage = 2;
        /**
         * Animated page value. It reaches page after about ten updates of 0.1 each and then snaps
         * exactly to it.
         */
        float pageProgress = 1.0f;
        /**
         * Target page, 1 at start and toggled between 0 and 1 by PageButton.
         */
        int page = 1;
        RatesBackground background;
        RatesFrame frame;
        PageButton pageButton;
        NameHint nameHint;
        RatesList ratesList;
        NameField nameField;
        Keyboard keyboard;

        /**
         * Builds all the parts but does not draw them; the first update finds lastPage differing
         * from pageProgress and lays everything out.
         */
        RatesOverlay() {
            background = new RatesBackground();
            frame = new RatesFrame();
            pageButton = new PageButton();
            sprites.add(pageButton);
            nameHint = new NameHint();
            ratesList = new RatesList();
            nameField = new NameField();
            keyboard = new Keyboard();
        }

        /**
         * Virtualised leaderboard. position is the scroll position in rows, where row r is drawn r
         * - position rows above the frame's lower edge. Only rows near the view keep medal, name
         * and score cells.
         */
        class RatesList {
            /**
             * Starts at 10, but layout replaces it with the maximum scroll offset, rates.size()
             * minus the rows that fit. With fewer rates than rows it goes negative, and scroll
             * then pins scrollOffset to that negative value.
             */
            int rowCount = 10;
            /**
             * rowHeight is set by layout. position trails scrollOffset and is copied from it in
             * update before each relayout.
             */
            float rowHeight, position = 0;
            /**
             * friction is both the amount velocity loses on each layout and the scale of the snap
             * velocity; maxSpeed caps the speed measured from a drag in onMove.
             */
            float scrollOffset = 0, velocity = 0, maxSpeed = 5, friction = 0.006f;
            /**
             * Timestamp of the previous move event during a drag. It is a Long so onDeselectAll
             * can null it.
             */
            Long lastTime;
            /**
             * Non-null only during a vertical drag: onMove sets it when a move lands in the frame,
             * and onDeselectAll clears it. While it is set, inertia is paused and placeCursor is
             * ignored.
             */
            float[] dragStart;
            /**
             * Cells are keyed by row index in rates, so the lists can be sparse and each row keeps
             * its cell while it remains in range.
             */
            SparseArray<MedalCell> medals = new SparseArray<>();
            SparseArray<NameCell> names = new SparseArray<>();
            SparseArray<ScoreCell> scores = new SparseArray<>();

            /**
             * Computes the visible window, applies inertia, drops cells that left the window and
             * creates cells that entered it, then positions all of them. It does nothing until a
             * rates list exists.
             */
            void layout() {
                if (rates == null) return;
                // Reached from RatesOverlay.update only after release() has emptied the cell
                // arrays, so there these loops find nothing, and the new list is simply recorded
                // in lastRates.
                if (rates != lastRates) {
                    for (int i = names.size() - 1; i >= 0; i--) {
                        names.valueAt(i).foreground.texture.release();
                    }
                    for (int i = medals.size() - 1; i >= 0; i--) {
                        medals.valueAt(i).foreground.texture.release();
                    }
                    for (int i = scores.size() - 1; i >= 0; i--) {
                        scores.valueAt(i).foreground.texture.release();
                    }
                    lastRates = rates;
                }
                // Rows are 0.1 high when aspectX is above 1, otherwise 0.05.
                rowHeight = dispatcher.view.aspectX > 1 ? 0.1f : 0.05f;
                // The number of whole rows that fit in the frame. A 0.35-high frame with 0.1 rows
                // gives 3.5, truncated to 3.
                int rowsOnPage = (int) (RatesOverlay.this.frame.height / rowHeight);
                rowCount = rates.size() - rowsOnPage;

                // While no drag is active, a velocity below friction becomes a snap toward the
                // nearest whole row. At position 2.3 the velocity is -0.3 * 0.006 = -0.0018; at
                // 2.7 it is +0.0018. A larger velocity instead shrinks by friction toward zero.
                if (dragStart == null) {
                    if (Math.abs(velocity) < friction)
                        velocity = (Math.abs(position % 1) < 0.5f ? -Math.abs(position % 1) : 1 - Math.abs(position % 1)) * friction;
                    else
                        velocity += velocity > 0 ? -friction : friction;
                    scroll(velocity);
                }

                // A row counts as visible only when no more than 0.05 of it is scrolled off.
                // Position 2.04 gives firstIndex 2, but 2.10 gives 3.
                int firstIndex = (int) (Math.max(0, position) + 0.95f);
                // The last visible row, capped at index 20. With position 2 and 3 rows per page,
                // rows 2 to 4 are kept.
                int lastIndex = Math.min(20, (int) (position + rowsOnPage - 1.0f));

                // Each array is walked from the end so that removing an entry does not shift the
                // entries not yet visited. Textures are released before the cell is dropped.
                for (int i = names.size() - 1; i >= 0; i--) {
                    if (names.keyAt(i) < firstIndex || names.keyAt(i) > lastIndex) {
                        if (names.get(names.keyAt(i)).foreground.texture != null)
                            names.get(names.keyAt(i)).foreground.texture.release();
                        names.remove(names.keyAt(i));
                    }
                }
                for (int i = medals.size() - 1; i >= 0; i--) {
                    if (medals.keyAt(i) < firstIndex || medals.keyAt(i) > lastIndex) {
                        if (medals.get(medals.keyAt(i)).foreground.texture != null)
                            medals.get(medals.keyAt(i)).foreground.texture.release();
                        medals.remove(medals.keyAt(i));
                    }
                }
                for (int i = scores.size() - 1; i >= 0; i--) {
                    if (scores.keyAt(i) < firstIndex || scores.keyAt(i) > lastIndex) {
                        if (scores.get(scores.keyAt(i)).foreground.texture != null)
                            scores.get(scores.keyAt(i)).foreground.texture.release();
                        scores.remove(scores.keyAt(i));
                    }
                }

                // Creates cells for newly visible rows. The bounds checks skip indices outside
                // rates, and each cell constructor calls draw, so its texture exists straight
                // away.
                for (int i = firstIndex; i <= lastIndex && i >= 0 && i < rates.size(); i++) {
                    if (medals.get(i) == null)
                        medals.put(i, new MedalCell(dispatcher.view, i));
                    if (names.get(i) == null)
                        names.put(i, new NameCell(dispatcher.view, i));
                    if (scores.get(i) == null)
                        scores.put(i, new ScoreCell(dispatcher.view, i));
                }
                // A second pass positions every surviving cell against the current position.
                for (int i = 0; i < names.size(); i++)
                    names.valueAt(i).draw();
                for (int i = 0; i < medals.size(); i++)
                    medals.valueAt(i).draw();
                for (int i = 0; i < scores.size(); i++)
                    scores.valueAt(i).draw();
            }

            /**
             * Clamps the scroll target with max before min, so a negative rowCount wins over 0.
             */
            void scroll(float delta) {
                scrollOffset = Math.min(Math.max(0, scrollOffset + delta), rowCount);
            }

            /**
             * Copies the scroll target into position and relays the list out while it is moving,
             * has velocity, or is more than 0.05 from a whole row, then renders the cells every
             * frame. (position + 0.5) % 1 - 0.5 gives the signed distance to the nearest integer:
             * 2.3 gives 0.3 and 2.98 gives -0.02.
             */
            void update() {
                // Relayout is skipped when scrollOffset lies outside [0, rowCount], which always
                // happens when rowCount is negative. This check keeps inertia running, because
                // only layout applies velocity through scroll.
                if ((position != scrollOffset || velocity != 0 || Math.abs((position + 0.5f) % 1 - 0.5f) > 0.05f) && scrollOffset >= 0 && scrollOffset <= rowCount) {
                    position = scrollOffset;
                    layout();
                }
                for (int i = 0; i < names.size(); i++)
                    names.valueAt(i).render();
                for (int i = 0; i < medals.size(); i++)
                    medals.valueAt(i).render();
                for (int i = 0; i < scores.size(); i++)
                    scores.valueAt(i).render();
            }

            /**
             * First column of a leaderboard row. Entries with id 1, 2 or 3 get the gold, silver or
             * bronze image at full size, and any other id is shown as its number in text.
             */
            class MedalCell extends Sprite {
                TextureCache.CacheEntry medalTexture;
                int row;

                /**
                 * Calls draw at construction so the texture and position are ready before the
                 * first render.
                 */
                MedalCell(GameRenderer view, int row) {
                    super(view, null);
                    this.row = row;
                    background = null;
                    this.highlight = null;
                    foreground.vertexColors = color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                    draw();
                }

                @Override
                public void draw() {
                    // The medal is chosen once from the entry's id, so a cell reused for a
                    // different list would keep its old medal. RatesOverlay.release drops all
                    // cells, which prevents that.
                    if (medalTexture == null) {
                        float[] scaleReturn = new float[1];
                        scaleReturn[0] = 1f;
                        if (rates.get(row).id == 1) {
                            medalTexture = dispatcher.view.shapeLibrary.new ResourceTexture(R.drawable.gold);
                            sizeRatio[0] = sizeRatio[1] = 1f;
                        } else if (rates.get(row).id == 2) {
                            medalTexture = dispatcher.view.shapeLibrary.new ResourceTexture(R.drawable.silver);
                            sizeRatio[0] = sizeRatio[1] = 1f;
                        } else if (rates.get(row).id == 3) {
                            medalTexture = dispatcher.view.shapeLibrary.new ResourceTexture(R.drawable.bronze);
                            sizeRatio[0] = sizeRatio[1] = 1f;
                        } else
                            medalTexture = dispatcher.view.shapeLibrary.new StringTexture(rates.get(row).id + "",
                                    dispatcher.view.fontSize, Color.WHITE, scaleReturn, dispatcher.view.fontSize);
                        scale = scaleReturn[0];
                        foreground.texture = medalTexture;
                        // The last row of rates, which belongs to the current player, has blue
                        // removed from its tint to set it apart. The name and score cells do the
                        // same.
                        if (row == rates.size() - 1) foreground.vertexColors[2] = 0.0f;
                    }
                    width = RatesOverlay.this.frame.width * 0.1f;
                    height = rowHeight;
                    centerX = RatesOverlay.this.frame.centerX - RatesOverlay.this.frame.width * 0.4f;
                    // Row placement: the frame's lower edge, plus half a row, plus rowHeight *
                    // (row - position). With rowHeight 0.1, row 5 and position 3, the centre is
                    // 0.25 above that edge.
                    centerY = RatesOverlay.this.frame.centerY - RatesOverlay.this.frame.height / 2.0f + rowHeight / 2.0f + rowHeight * (row - position);

                    super.draw();
                }

                @Override
                public void onClick() {
                }
            }

            /**
             * Middle column of a row, 60% of the frame width. For the player's own row it follows
             * the login as the login is edited.
             */
            class NameCell extends Sprite {
                TextureCache.CacheEntry nameTexture;
                int row;
                String name;

                NameCell(GameRenderer view, int row) {
                    super(view, null);
                    this.row = row;
                    background = null;
                    this.highlight = null;
                    foreground.vertexColors = color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                    draw();
                }

                @Override
                public void draw() {
                    if (nameTexture == null) {
                        float[] scaleReturn = new float[1];
                        scaleReturn[0] = 0f;
                        // A label shorter than two characters is replaced with the enterName
                        // prompt string.
                        name = rates.get(row).label;
                        if (name.length() < 2) name = MyApplication.getContext().getString(R.string.enterName);
                        nameTexture = dispatcher.view.shapeLibrary.new StringTexture(name,
                                dispatcher.view.fontSize, Color.WHITE, scaleReturn, dispatcher.view.fontSize);
                        scale = scaleReturn[0];
                        foreground.texture = nameTexture;
                        if (row == rates.size() - 1) foreground.vertexColors[2] = 0.0f;
                    }
                    width = RatesOverlay.this.frame.width * 0.6f;
                    height = rowHeight;
                    centerX = RatesOverlay.this.frame.centerX;
                    centerY = RatesOverlay.this.frame.centerY - RatesOverlay.this.frame.height / 2.0f + rowHeight / 2.0f + rowHeight * (row - position);
                    super.draw();
                }

                @Override
                public void onClick() {
                }

                @Override
                public void render() {
                    // последняя строка - текущий игрок, его имя берётся из ввода
                    if (row == rates.size() - 1) {
                        // The same rule as in draw: logins shorter than two characters show the
                        // prompt.
                        String newName = MainActivity.getLogin();
                        if (newName.length() < 2) newName = MyApplication.getContext().getString(R.string.enterName);
                        // The texture is rebuilt only when the displayed text changes, and the old
                        // one is released first, so typing does not accumulate textures.
                        if (name == null || !name.equals(newName)) {
                            if (nameTexture != null) nameTexture.release();
                            float[] scaleReturn = new float[1];
                            scaleReturn[0] = 0f;
                            name = newName;
                            nameTexture = dispatcher.view.shapeLibrary.new StringTexture(name,
                                    dispatcher.view.fontSize, Color.WHITE, scaleReturn, dispatcher.view.fontSize);
                            scale = scaleReturn[0];
                            foreground.texture = nameTexture;
                            // draw is called only to reposition; it keeps the new texture because
                            // nameTexture is no longer null.
                            draw();
                        }
                    }
                    super.render();
                }
            }

            /**
             * Right column, 15% of the frame width, centred 40% of the width right of the frame's
             * centre, showing the entry's value as text.
             */
            class ScoreCell extends Sprite {
                TextureCache.CacheEntry scoreTexture;
                int row;

                ScoreCell(GameRenderer view, int row) {
                    super(view, null);
                    this.row = row;
                    background = null;
                    this.highlight = null;
                    foreground.vertexColors = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                    draw();
                }

                @Override
                public void draw() {
                    if (scoreTexture == null) {
                        float[] scaleReturn = new float[1];
                        scaleReturn[0] = 0f;
                        // The score text is built once from value and kept until the cell is
                        // released.
                        scoreTexture = dispatcher.view.shapeLibrary.new StringTexture(rates.get(row).value + "",
                                dispatcher.view.fontSize, Color.WHITE, scaleReturn, dispatcher.view.fontSize);
                        scale = scaleReturn[0];
                        foreground.texture = scoreTexture;
                        if (row == rates.size() - 1) foreground.vertexColors[2] = 0.0f;
                    }
                    // The three columns sit at -40%, 0 and +40% of the frame width from its
                    // centre, and all use the same row formula.
                    width = RatesOverlay.this.frame.width * 0.15f;
                    height = rowHeight;
                    centerX = RatesOverlay.this.frame.centerX + RatesOverlay.this.frame.width * 0.4f;
                    centerY = RatesOverlay.this.frame.centerY - RatesOverlay.this.frame.height / 2.0f + rowHeight / 2.0f + rowHeight * (row - position);

                    super.draw();
                }

                @Override
                public void onClick() {
                }
            }
        }

        /**
         * Shows the login next to the hint. While the keyboard is active, a "|" marks the cursor;
         * when it is inactive and the login is empty, the prompt is shown instead.
         */
        class NameField extends Sprite {
            String name;
            TextureCache.CacheEntry nameTexture;

            NameField() {
                super(dispatcher.view, null);
                background.texture = dispatcher.view.shapeLibrary.new ResourceTexture(R.drawable.frame1);
                this.highlight = null;
            }

            @Override
            public void draw() {
                // Rebuilt from the stored login on every draw, which render calls each frame, so
                // edits appear immediately.
                String newName = MainActivity.getLogin();
                // The cursor is clamped as in KeyButton.onClick and inserted after editPosition.
                // For "Bob", editPosition 0 gives "B|ob" and -1 gives "|Bob".
                if (keyboard.active) {
                    keyboard.editPosition = Math.max(-1, keyboard.editPosition);
                    keyboard.editPosition = Math.min(newName.length() - 1, keyboard.editPosition);
                    newName = newName.substring(0, keyboard.editPosition + 1) + "|" + newName.substring(keyboard.editPosition + 1, newName.length());
                } else if (newName.length() < 1) newName = MyApplication.getContext().getString(R.string.enterName);
                // The texture is rebuilt only when the displayed string differs from the last one
                // built, and the old texture is released first.
                if (!newName.equals(name)) {
                    float[] scaleReturn = new float[1];
                    scaleReturn[0] = 1f;
                    if (nameTexture != null) nameTexture.release();
                    nameTexture = dispatcher.view.shapeLibrary.new StringTexture(newName,
                            dispatcher.view.fontSize, Color.WHITE, scaleReturn, dispatcher.view.fontSize);
                    scale = scaleReturn[0];
                    foreground.texture = nameTexture;
                    name = newName;
                }
                // 40% of the background width, 20% right of its centre, on the same line as
                // NameHint.
                width = RatesOverlay.this.background.width * 0.4f;
                height = RatesOverlay.this.background.height * 0.1f;
                centerX = RatesOverlay.this.background.centerX + RatesOverlay.this.background.width * 0.2f;
                centerY = RatesOverlay.this.background.centerY - RatesOverlay.this.background.height * 0.3f;
                super.draw();
            }

            @Override
            public void onClick() {
            }

            /**
             * Called from onMove when a touch is over the field. It opens the keyboard and moves
             * the cursor to the touched character, but does nothing while the leaderboard is being
             * dragged.
             */
            void placeCursor(float x, float y) {
                // Prevents a vertical drag that crosses the field from opening the keyboard.
                if (ratesList.dragStart != null) return;
                keyboard.active = true;

                // The on-screen span of the text, in view-width units, computed from drawnHeight,
                // the text scale and the view's pixel dimensions.
                float halfWidth = drawnHeight * dispatcher.view.viewHeight * scale / dispatcher.view.viewWidth;
                // Maps the touch onto that span, giving 0 at its left end, 0.5 at centerX and 1 at
                // its right end.
                float fraction = (x - centerX) / halfWidth + 0.5f;
                // For a 4-character login and fraction 0.6, the index is (int) 2.4 = 2, so the
                // cursor goes after the third character.
                keyboard.editPosition = (int) (fraction * MainActivity.getLogin().length());
                // Unlike the keyboard's own clamping, the lower bound here is 0, so a touch cannot
                // place the cursor before the first character. On an empty login the later min
                // still yields -1.
                keyboard.editPosition = Math.max(0, keyboard.editPosition);
                keyboard.editPosition = Math.min(MainActivity.getLogin().length() - 1, keyboard.editPosition);
                Log.d("TMP", "keyBoard.editPosition=" + keyboard.editPosition);
            }

            /**
             * Refreshes the text through draw on every frame, then draws the background, highlight
             * and foreground layers directly with the current shader program. Nothing is drawn
             * when no program is current.
             */
            @Override
            public void render() {
                draw();
                if (ShaderPrograms.current == null) return;
                if (background != null)
                    ShaderPrograms.current.drawSingleWith(background, ShaderPrograms.scratchMatrix);
                if (highlight != null)
                    ShaderPrograms.current.drawSingleWith(highlight, ShaderPrograms.scratchMatrix);
                if (foreground != null)
                    ShaderPrograms.current.drawSingleWith(foreground, ShaderPrograms.scratchMatrix);
            }
        }

        /**
         * Lays out every overlay part. The background comes first because the frame, hint, page
         * button and name field read its geometry, and the frame comes before the list because the
         * cells read the frame's.
         */
        void draw() {
            background.draw();
            frame.draw();
            pageButton.draw();
            nameHint.draw();
            ratesList.layout();
            nameField.draw();
            keyboard.drawKeys();
        }

        /**
         * Per-frame step: rebuilds cells for a new list, moves pageProgress toward page, relays
         * out while it moves, and renders the parts. The page button is rendered by the screen's
         * sprites loop, not here.
         */
        void update() {
            // пришёл новый список рейтинга - текстуры строятся заново
            if (rates != lastRates) {
                release();
                draw();
            }
            // One animation step. From pageProgress 1 toward page 0, it goes 0.9, 0.8 and so on,
            // and snaps to 0 once within pageStep.
            pageProgress = Math.abs(pageProgress - page) < pageStep ? page : (page > pageProgress ? pageProgress + pageStep : pageProgress - pageStep);

            // A full draw runs only when the animated page value changed, because every part's
            // position derives from the background's lastPage-based centre.
            if (lastPage != pageProgress) {
                lastPage = pageProgress;
                draw();
            }
            // Rendered in this order, so the keyboard comes after, and over, everything else in
            // the overlay.
            background.render();
            frame.render();
            nameHint.render();
            ratesList.update();
            nameField.render();
            keyboard.renderKeys();
        }

        void release() {
            // All cached cell and name-field textures are released. The cells are dropped, so the
            // next layout builds them anew from the new list.
            for (int i = ratesList.names.size() - 1; i >= 0; i--)
                ratesList.names.valueAt(i).foreground.texture.release();
            for (int i = ratesList.scores.size() - 1; i >= 0; i--)
                ratesList.scores.valueAt(i).foreground.texture.release();
            for (int i = ratesList.medals.size() - 1; i >= 0; i--)
                ratesList.medals.valueAt(i).foreground.texture.release();
            ratesList.names.clear();
            ratesList.scores.clear();
            ratesList.medals.clear();
            if (nameField != null && nameField.nameTexture != null)
                nameField.nameTexture.release();
        }
    }

    /**
     * Level picker: a title plus a horizontally scrolling list of levels. The pair slides between
     * two vertical positions as offset moves toward targetSlot, and tapping the title switches the
     * target.
     */
    private class LevelsPanel {
        /**
         * Heading at double font size. Its vertical position follows lastOffset so that it moves
         * together with the level frame.
         */
        class LevelTitle extends Sprite {
            TextureCache.CacheEntry titleTexture;

            LevelTitle(GameRenderer view) {
                super(view, null);
            }

            @Override
            public void draw() {
                if (titleTexture == null) {
                    float[] scaleReturn = new float[1];
                    scaleReturn[0] = 0.0f;
                    titleTexture = dispatcher.view.shapeLibrary.new StringTexture(MyApplication.getContext().getString(R.string.level),
                            dispatcher.view.fontSize * 2, Color.WHITE, scaleReturn, dispatcher.view.fontSize * 2);
                    scale = scaleReturn[0];
                    foreground.texture = titleTexture;
                }
                // With aspectX above 1, centerY = 0.07 + lastOffset * 0.17 (the frame's height),
                // giving 0.07 or 0.24. Otherwise it is 0.045 or 0.225.
                if (dispatcher.view.aspectX > 1) {
                    width = 0.2f;
                    height = 0.14f;
                    centerX = 0.5f;
                    centerY = height / 2 + lastOffset * list.frame.height;
                } else {
                    width = 0.4f;
                    height = 0.09f;
                    centerX = 0.5f;
                    centerY = lastOffset * 0.18f + 0.045f;
                }
                super.draw();
            }

            @Override
            public void onClick() {
                // Alternates the target between 0 and 1. LevelsPanel.update then moves offset
                // toward it by 0.1 per frame.
                targetSlot = (targetSlot + 1) % 2;
            }

            @Override
            public void render() {
                super.render();
            }
        }

        /**
         * Carousel of level items centred on position. levelCount is the number of opened levels,
         * and scrolling is limited to [0, levelCount].
         */
        private class LevelList {
            /**
             * Strip behind the level items. Its hit test in onMove starts a horizontal drag.
             */
            class LevelFrame extends Sprite {
                TextureCache.ResourceTexture frameTexture;

                LevelFrame(GameRenderer view) {
                    super(view, null);
                    background.vertexColors = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                    this.highlight = null;
                    this.foreground = null;
                }

                @Override
                public void draw() {
                    // Loads the frame image once and caps it at 90% of the smaller view dimension.
                    if (frameTexture == null) {
                        background.texture = frameTexture = dispatcher.view.shapeLibrary.new ResourceTexture(R.drawable.frame2);
                        int maxSize = (int) (Math.min(dispatcher.view.viewWidth, dispatcher.view.viewHeight) * 0.9f);
                        Log.d("TMP", "frame2 maxSize=" + maxSize);
                        frameTexture.maxSize = maxSize;
                    }
                    // With aspectX above 1, centerY = -0.085 + 0.17 * lastOffset. At offset 0 the
                    // centre lies below 0; at offset 1 it is 0.085.
                    if (dispatcher.view.aspectX > 1) {
                        width = 0.5f;
                        height = 0.17f;
                        centerX = 0.5f;
                        centerY = -height / 2 + lastOffset * height;
                    } else {
                        width = 0.8f;
                        height = 0.09f;
                        centerX = 0.5f;
                        centerY = -0.045f + lastOffset * 0.18f;
                    }
                    super.draw();
                }

                @Override
                public void onClick() {
                }
            }

            /**
             * Refreshed from MainActivity.getOpenedLevels on every layoutItems call. It bounds
             * scrolling and decides which items are locked.
             */
            int levelCount;
            Long lastTime;
            /**
             * Starts at -1, different from scrollOffset 0, so the first update always runs
             * layoutItems.
             */
            float position = -1;
            /**
             * Items keyed by level index, kept only within three levels of position.
             */
            SparseArray<LevelItem> items = new SparseArray<>();
            float scrollOffset = 0, velocity = 0, maxSpeed = 5, friction = 0.006f;
            /**
             * A single lock image shared by every locked item. It is created once and never
             * released when items leave the window.
             */
            TextureCache.ResourceTexture lockTexture;
            float[] dragStart;
            LevelFrame frame;

            LevelList(GameRenderer view) {
                frame = new LevelFrame(view);
            }

            /**
             * One level slot. Opened levels show their 1-based number, and any level index above
             * levelCount shows the lock. The slot's alpha fades with distance from the centre, and
             * passed levels are tinted by how many bonuses were collected.
             */
            class LevelItem extends Sprite {
                TextureCache.CacheEntry labelTexture;
                int level;

                LevelItem(GameRenderer view, int level) {
                    super(view, null);
                    this.level = level;
                    background.texture = view.shapeLibrary.new ResourceTexture(R.drawable.levels_separator);
                    this.highlight = null;
                    color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                    background.vertexColors = color;
                }

                @Override
                public void draw() {
                    // The label is chosen once. An item created while locked keeps the lock until
                    // it scrolls out and is rebuilt.
                    if (labelTexture == null) {
                        float[] scaleReturn = new float[1];
                        scaleReturn[0] = 1.0f;
                        // Index levelCount itself still shows its number: it is the open level
                        // that has not been passed, and only higher indices are locked.
                        if (level > levelCount) {
                            if (lockTexture == null) {
                                lockTexture = dispatcher.view.shapeLibrary.new ResourceTexture(R.drawable.zamok);
                                int lockTextureMaxSize = (int) (Math.min(dispatcher.view.viewWidth, dispatcher.view.viewHeight) * 0.15f);
                                Log.d("TMP", "closedLevel maxSize=" + lockTextureMaxSize);
                                lockTexture.maxSize = lockTextureMaxSize;
                            }
                            labelTexture = lockTexture;
                        } else
                            labelTexture = dispatcher.view.shapeLibrary.new StringTexture("" + (level + 1),
                                    dispatcher.view.fontSize, Color.WHITE, scaleReturn, dispatcher.view.fontSize);
                        scale = scaleReturn[0];
                        foreground.texture = labelTexture;
                    }
                    // чем дальше уровень от текущей позиции - тем он прозрачнее
                    color[3] = foreground.vertexColors[3] = 1.0f - Math.abs(level - position) / 2.2f;

                    // устанавливаю цвет пройденных уровней
                    int bonusesCount = SettingsStore.getInt("bonusesCount_" + level, MyApplication.getContext());
                    // Both counts come from settings keys built from the level index. A level's
                    // colour therefore changes as soon as those values are updated elsewhere.
                    int collectedCount = SettingsStore.getInt("level_" + level, MyApplication.getContext());
                    // Unpassed levels stay white. Passed levels with a bonus total are tinted;
                    // passed levels with a zero total keep whatever colours they already had.
                    if (level >= levelCount) // если ещё не пройден
                    {
                        foreground.vertexColors[0] = 1.0f;
                        foreground.vertexColors[1] = 1.0f;
                        foreground.vertexColors[2] = 1.0f;
                    } else if (bonusesCount != 0) {
                        // With r = collected / bonuses: r = 1 gives red 0 and green 1, r = 0.9
                        // gives 0.5 and 0.5, and r = 0.8 gives red 1 and green 0. Below 0.8 the
                        // values leave the 0 to 1 range, and the code does not clamp them.
                        foreground.vertexColors[0] = 1.0f - ((collectedCount * 1.0f / bonusesCount - 0.8f) * 5.0f);
                        foreground.vertexColors[1] = (collectedCount * 1.0f / bonusesCount - 0.8f) * 5.0f;
                        foreground.vertexColors[2] = 0.0f;
                    }
                    // Slots step by their own width from the centre. With aspectX above 1 the
                    // width is 0.1, so level 4 at position 3 is centred at 0.6.
                    if (dispatcher.view.aspectX > 1) {
                        width = frame.width / 5;
                        height = frame.height;
                        // For the alpha set above, a distance of 1 gives 0.545, a distance of 2
                        // gives 0.09, and a distance of 3 gives a negative value.
                        centerX = 0.5f + (level - position) * width;
                        centerY = -height / 2 + lastOffset * height;
                    } else {
                        width = 0.15f;
                        height = 0.09f;
                        centerX = 0.5f + (level - position) * width;
                        centerY = -0.045f + lastOffset * 0.18f;
                    }
                    super.draw();
                }

                @Override
                public void onClick() {
                    // Tapping a level makes it the scroll target. The next update moves position
                    // there, and scroll then records it as the selected level.
                    scrollOffset = level;
                }
            }

            /**
             * Lays out the frame, applies inertia, refreshes levelCount, and updates the item
             * window. list is the panel's only LevelList, so list.dragStart here is this object's
             * own field.
             */
            void layoutItems() {
                frame.draw();
                // The same inertia and snap rule as the leaderboard, applied in levels instead of
                // rows.
                if (list.dragStart == null) {
                    if (Math.abs(velocity) < friction)
                        velocity = (Math.abs(position % 1) < 0.5f ? -Math.abs(position % 1) : 1 - Math.abs(position % 1)) * friction;
                    else
                        velocity += velocity > 0 ? -friction : friction;
                    scroll(velocity);
                }
                levelCount = MainActivity.getOpenedLevels();
                // The window spans three levels either side of position and stops two past
                // levelCount. With position 5 and levelCount 6 it covers levels 2 to 8.
                int firstIndex = (int) Math.max(0, position - 3);
                int lastIndex = (int) Math.min(levelCount + 2, position + 3);

                // Walked from the end so that removals do not skip entries.
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (items.keyAt(i) < firstIndex || items.keyAt(i) > lastIndex) {
                        int key = items.keyAt(i);
                        // Only the items' own textures are released. Locked items hold the shared
                        // lock texture, even after their level has opened.
                        if (items.get(key).foreground.texture != lockTexture) items.get(key).foreground.texture.release();
                        items.remove(key);
                    }
                }
                // Creates items for levels entering the window. Their textures are built by the
                // draw pass that follows.
                for (int i = firstIndex; i <= lastIndex; i++) {
                    if (items.get(i) == null)
                        items.put(i, new LevelItem(dispatcher.view, i));
                }
                for (int i = 0; i < items.size(); i++)
                    items.valueAt(i).draw();
            }

            /**
             * Clamps the target to [0, levelCount] and publishes round(position) as selectedLevel.
             * The published value is the current position, not the new target; position 2.5, for
             * example, selects 3.
             */
            void scroll(float delta) {
                list.scrollOffset = Math.min(Math.max(0, list.scrollOffset + delta), list.levelCount);

                // Math.round on a float rounds halves up and returns an int.
                int levelIndex = Math.round(position);
                if (MyApplication.getInstance().selectedLevel != levelIndex)
                    MyApplication.getInstance().selectedLevel = levelIndex;
            }

            /**
             * Same scheme as RatesList.update: position jumps to scrollOffset and the items are
             * relaid out while the list is moving or off a whole level, and the frame and items
             * are rendered every frame.
             */
            void update() {
                // The upper bound uses the levelCount from the last layout, which is the same
                // bound scroll clamps to.
                if ((position != scrollOffset || velocity != 0 || Math.abs((position + 0.5f) % 1 - 0.5f) > 0.05f) && scrollOffset >= 0 && scrollOffset <= levelCount) {
                    position = scrollOffset;
                    layoutItems();
                }
                frame.render();
                for (int i = 0; i < items.size(); i++)
                    items.valueAt(i).render();
            }
        }

        /**
         * lastOffset is the value the current layout used; offset is the animated value moving
         * toward targetSlot.
         */
        float lastOffset;
        float offset;
        /**
         * Step per update, so sliding between slots takes about ten frames.
         */
        float offsetStep = 0.1f;
        /**
         * 0 or 1, toggled by the title.
         */
        int targetSlot = 0;
        LevelTitle title;
        private LevelList list;

        /**
         * Only the title joins the screen's sprites list. Level items receive clicks through
         * SplashScreen.onClick's own loop.
         */
        LevelsPanel(GameRenderer view) {
            title = new LevelTitle(view);
            sprites.add(title);
            list = new LevelList(view);
        }

        /**
         * The title and the list depend only on lastOffset and position, so this can be called at
         * any time to re-place them.
         */
        public void layout() {
            title.draw();
            list.layoutItems();
        }

        /**
         * Advances offset by one step, lays out again when it changed, then updates the list.
         */
        public void update() {
            // From 0 toward 1 this gives 0.1, 0.2 and so on, snapping to 1 once within offsetStep.
            offset = Math.abs(offset - targetSlot) < offsetStep ? targetSlot : (targetSlot > offset ? offset + offsetStep : offset - offsetStep);
            if (lastOffset != offset) {
                lastOffset = offset;
                layout();
            }
            list.update();
        }
    }

    /**
     * Score badge at double font size with a half-transparent background. It is not in the sprites
     * list: the screen's draw lays it out and its update renders it.
     */
    private class CounterSprite extends Sprite {
        String text;
        private TextureCache.CacheEntry textTexture;
        private String lastText;

        private CounterSprite() {
            super(dispatcher.view, null);
            background.vertexColors = color = new float[]{1, 1, 1, 0.5f};
        }

        @Override
        public void draw() {
            // The score is read again on each draw. A texture is built only for a new value, and
            // the previous one is released.
            text = MainActivity.getScore() + "";
            if (!text.equals(lastText)) {
                if (textTexture != null) textTexture.release();
                float[] scaleReturn = new float[1];
                scaleReturn[0] = 0.0f;
                textTexture = dispatcher.view.shapeLibrary.new StringTexture(text,
                        dispatcher.view.fontSize * 2, Color.WHITE, scaleReturn, dispatcher.view.fontSize * 2);
                scale = scaleReturn[0];
                foreground.texture = textTexture;
                lastText = text;
            }
            // With aspectX above 1 it sits at (0.88, 0.1) with size 0.24 by 0.2; otherwise at
            // (0.85, 0.045) with size 0.3 by 0.09.
            if (dispatcher.view.aspectX > 1) {
                width = 0.24f;
                height = 0.2f;
                centerX = 0.88f;
                centerY = 0.1f;
            } else {
                width = 0.3f;
                height = 0.09f;
                centerX = 0.85f;
                centerY = 0.045f;
            }
            super.draw();
        }

        @Override
        public void onClick() {
            Log.d("TMP", "StartButton click");
        }

        /**
         * text stays null until the first draw, so the score is not checked before the counter has
         * been laid out once.
         */
        @Override
        public void render() {
            // Redraws only when the score text changed since the last draw, so an unchanged score
            // costs one string build per frame.
            if (text != null && !(MainActivity.getScore() + "").equals(lastText))
                draw();
            super.render();
        }

    }

    /**
     * Opens the settings screen. Its icon is capped at 20% of the smaller view dimension.
     */
    private class SettingsButton extends Sprite {
        private GameRenderer view;

        private SettingsButton(GameRenderer view) {
            super(view, null);
            this.view = view;
        }

        @Override
        public void draw() {
            // foreground.texture doubles as the "already loaded" flag, so the icon is created
            // once.
            if (foreground.texture == null) {
                int maxSize = (int) (Math.min(dispatcher.view.viewWidth, dispatcher.view.viewHeight) * 0.2f);
                Log.d("TMP", "settings maxSize=" + maxSize);
                foreground.texture = view.shapeLibrary.new ResourceTexture(R.drawable.settings);
                ((TextureCache.ResourceTexture) foreground.texture).maxSize = maxSize;
            }
            // The first slot: 0.12 wide and centred at 0.06 when aspectX is above 1, otherwise
            // 0.15 wide at 0.075.
            if (view.aspectX > 1) {
                width = 0.12f;
                height = 0.2f;
                centerX = 0.06f;
                centerY = 0.1f;
            } else {
                width = 0.15f;
                height = 0.09f;
                centerX = 0.075f;
                centerY = 0.045f;
            }
            super.draw();
        }

        /**
         * The screen switch is requested through the dispatcher and is not performed here.
         */
        @Override
        public void onClick() {
            Log.d("TMP", "SettingsButton click");
            dispatcher.setNextScreen(dispatcher.settingsScreen);
        }
    }

    /**
     * Opens the paint screen, using the same sizing as SettingsButton and placed one slot to its
     * right.
     */
    private class PaintButton extends Sprite {
        private GameRenderer view;

        private PaintButton(GameRenderer view) {
            super(view, null);
            this.view = view;
        }

        @Override
        public void draw() {
            if (foreground.texture == null) {
                int maxSize = (int) (Math.min(dispatcher.view.viewWidth, dispatcher.view.viewHeight) * 0.2f);
                Log.d("TMP", "paint maxSize=" + maxSize);
                foreground.texture = view.shapeLibrary.new ResourceTexture(R.drawable.paint_button);
                ((TextureCache.ResourceTexture) foreground.texture).maxSize = maxSize;
            }
            if (view.aspectX > 1) {
                width = 0.12f;
                height = 0.2f;
                // One button width right of the settings button: 0.06 + 0.12 = 0.18 here, and
                // 0.075 + 0.15 = 0.225 in the other branch.
                centerX = 0.17999999f;
                centerY = 0.1f;
            } else {
                width = 0.15f;
                height = 0.09f;
                centerX = 0.22500001f;
                centerY = 0.045f;
            }
            super.draw();
        }

        @Override
        public void onClick() {
            Log.d("TMP", "PaintButton click");
            dispatcher.setNextScreen(dispatcher.paintScreen);
        }
    }

    /**
     * Animated start button. render calls draw every frame so its size follows the clock.
     */
    private class StartButton extends Sprite {
        TextureCache.CacheEntry titleTexture;
        private GameRenderer view;
        /**
         * The period scale in milliseconds: one full oscillation lasts 2π × 500 ≈ 3142 ms. Because
         * both values are equal, width and height pulse in phase.
         */
        float periodX = 500, periodY = 500;

        private StartButton(GameRenderer view) {
            super(view, null);
            this.view = view;
            // Background and decoration textures come shared from the renderer rather than being
            // created by this button.
            background.texture = dispatcher.view.button0Background;
            this.highlight.texture = dispatcher.view.button0Decor;
        }

        @Override
        public void draw() {
            if (titleTexture == null) {
                float[] scaleReturn = new float[1];
                scaleReturn[0] = 0.0f;
                titleTexture = view.shapeLibrary.new StringTexture(MyApplication.getContext().getString(R.string.startButton),
                        dispatcher.view.fontSize * 2, Color.WHITE, scaleReturn, dispatcher.view.fontSize * 2);
                scale = scaleReturn[0];
                foreground.texture = titleTexture;
            }
            // кнопка "дышит" - размеры колеблются по синусу
            if (view.aspectX > 1) {
                // The time is reduced modulo one period before dividing, so the sine's argument
                // stays in [0, 2π). The width ranges over 0.18 to 0.22 and the height likewise; in
                // the other branch the width ranges over 0.47 to 0.53 and the height over 0.09 to
                // 0.11.
                width = (float) (Math.sin(System.currentTimeMillis() % (2 * Math.PI * periodX) / periodX) * 0.02 + 0.2f);
                height = (float) (Math.sin(System.currentTimeMillis() % (2 * Math.PI * periodY) / periodY) * 0.02 + 0.2f);
                centerX = 0.5f;
                centerY = 0.4f;
            } else {
                width = (float) (Math.sin(System.currentTimeMillis() % (2 * Math.PI * periodX) / periodX) * 0.03 + 0.5);
                height = (float) (Math.sin(System.currentTimeMillis() % (2 * Math.PI * periodY) / periodY) * 0.01 + 0.1f);
                centerX = 0.5f;
                centerY = 0.4f;
            }
            super.draw();
        }

        /**
         * Stops the level carousel's inertia and then asks the dispatcher for the play screen.
         */
        @Override
        public void onClick() {
            // Only the fling is cleared. selectedLevel keeps the value scroll last derived from
            // position.
            levels.list.velocity = 0;
            dispatcher.setNextScreen(dispatcher.playScreen);
            Log.d("TMP", "StartButton click");
        }

        /**
         * Calling draw first refreshes the pulsing size every frame before the sprite is rendered.
         */
        @Override
        public void render() {
            draw();
            super.render();
        }
    }

    /**
     * Supplies the renderer view and the screen switching used throughout the screen.
     */
    private TouchDispatcher dispatcher;

    /**
     * List order is render and click order. After construction it holds paint, settings, start and
     * the level title, and the page button is appended when the overlay is created.
     */
    private ArrayList<Sprite> sprites = new ArrayList();

    private LevelsPanel levels;

    private CounterSprite counter;

    /**
     * Builds the menu widgets. The leaderboard overlay is not created here but in update, once a
     * rates list has arrived.
     */
    SplashScreen(TouchDispatcher dispatcher) {
        this.dispatcher = dispatcher;

        PaintButton paint = new PaintButton(dispatcher.view);
        SettingsButton settings = new SettingsButton(dispatcher.view);
        StartButton start = new StartButton(dispatcher.view);

        // Only these three buttons, plus the title added by LevelsPanel, receive hover highlight
        // and clicks from the generic loops.
        sprites.add(paint);
        sprites.add(settings);
        sprites.add(start);

        // The counter and the level panel are kept outside sprites and are driven explicitly by
        // draw and update.
        counter = new CounterSprite();
        levels = new LevelsPanel(dispatcher.view);
    }

    /**
     * Logs the screen name to the app's logger each time the screen is entered.
     */
    @Override
    public void onEnter() {
        Log.i("TMP", "nextFragment= Menu");
        MyApplication.getInstance().getLogger().logScreen("Menu");
    }

    /**
     * Highlights whichever listed sprite lies under the pointer and clears the highlight on every
     * other.
     */
    @Override
    public void onSelect(float x, float y) {
        for (Sprite s : sprites)
            s.setHighlighted(s.hitTest(x, y));
    }

    /**
     * Drives both drags. A move inside a list's frame starts a drag; later moves scroll by the
     * change since the previous event and blend the measured speed into the list's velocity.
     */
    @Override
    void onMove(float x, float y, long time) {
        // горизонтальная прокрутка списка уровней
        if (levels.list.dragStart == null) {
            // A drag starts only when the move lands inside the level frame, and the first event
            // just records the start point and time.
            if (levels.list.frame.hitTest(x, y)) {
                levels.list.dragStart = new float[]{x, y};
                levels.list.lastTime = time;
            }
        } else {
            // Horizontal movement is scaled by 8 and inverted, so dragging left by 0.02 moves the
            // target 0.16 levels forward.
            levels.list.scroll(-(x - levels.list.dragStart[0]) * 8.0f);
            // At least 1 ms, so two events with the same timestamp do not divide by zero.
            long deltaTime = Math.max(1, time - levels.list.lastTime);
            // The measured speed is -dx * 90 / dt, clamped to ±maxSpeed. For dx = -0.02 over 16
            // ms, that is 1.8 / 16 = 0.1125.
            float speed = Math.max(-levels.list.maxSpeed, -((x - levels.list.dragStart[0]) * 3.0f) * 30 / deltaTime);
            float clampedSpeed = Math.min(levels.list.maxSpeed, speed);
            // Velocity moves 80% of the way toward a faster measured speed but only 10% toward a
            // slower one, so a brief pause in the drag does not cancel a fling.
            if (Math.abs(clampedSpeed) > Math.abs(levels.list.velocity))
                levels.list.velocity += (clampedSpeed - levels.list.velocity) * 0.8f;
            else
                levels.list.velocity += (clampedSpeed - levels.list.velocity) * 0.1f;
            // Resetting the reference point makes every later scroll use the change since the last
            // event rather than since the drag began.
            levels.list.dragStart[0] = x;
            levels.list.lastTime = time;
        }

        // вертикальная прокрутка таблицы рейтинга
        if (ratesOverlay != null) {
            // Same scheme for the leaderboard, in rows. A vertical move of 0.05 with 0.1 rows
            // scrolls half a row.
            if (ratesOverlay.ratesList.dragStart == null) {
                if (ratesOverlay.frame.hitTest(x, y)) {
                    ratesOverlay.ratesList.dragStart = new float[]{x, y};
                    ratesOverlay.ratesList.lastTime = time;
                }
            } else {
                // Vertical movement divided by rowHeight gives the change in rows, inverted like
                // the horizontal case.
                ratesOverlay.ratesList.scroll(-(y - ratesOverlay.ratesList.dragStart[1]) / ratesOverlay.ratesList.rowHeight);
                long deltaTime = Math.max(1, time - ratesOverlay.ratesList.lastTime);
                // The same -delta * 30 / dt speed estimate, clamped to ±maxSpeed, measured in
                // rows.
                float speed = Math.max(-ratesOverlay.ratesList.maxSpeed, -((y - ratesOverlay.ratesList.dragStart[1]) / ratesOverlay.ratesList.rowHeight) * 30 / deltaTime);
                float clampedSpeed = Math.min(ratesOverlay.ratesList.maxSpeed, speed);
                if (Math.abs(clampedSpeed) > Math.abs(ratesOverlay.ratesList.velocity))
                    ratesOverlay.ratesList.velocity += (clampedSpeed - ratesOverlay.ratesList.velocity) * 0.8f;
                else
                    ratesOverlay.ratesList.velocity += (clampedSpeed - ratesOverlay.ratesList.velocity) * 0.1f;
                ratesOverlay.ratesList.dragStart[1] = y;
                ratesOverlay.ratesList.lastTime = time;
            }
            // A move over the name field places the cursor. placeCursor ignores it while a
            // leaderboard drag is in progress.
            if (ratesOverlay.nameField.hitTest(x, y))
                ratesOverlay.nameField.placeCursor(x, y);
        }
    }

    /**
     * Only stores the list. The next update builds the overlay on first arrival, and the changed
     * reference makes RatesOverlay rebuild its cells.
     */
    public void setRates(List<GameRateClient.RateConnection.RateEntry> rates) {
        this.rates = rates;
    }

    /**
     * Per-frame step, in order: the counter, the level panel, creating the overlay on first data,
     * the overlay, and then the listed sprites on top.
     */
    @Override
    public void update() {
        try {
            // Render checks the score on its own and rebuilds the text texture only when the score
            // changed.
            counter.render();
            levels.update();

            // The overlay is created only after rates arrive, so the parts that depend on rates
            // never run against a null list.
            if (rates != null && ratesOverlay == null)
                ratesOverlay = new RatesOverlay();
            if (ratesOverlay != null)
                ratesOverlay.update();

            for (Sprite s : sprites)
                s.render();
        } catch (Throwable t) {
            // Any failure in a frame, Throwable included, is logged and swallowed, so the next
            // frame runs again.
            MyApplication.getInstance().getLogger().logException(t);
        }
    }

    /**
     * Routes a click to the listed sprites, then to level items, the name field and, when the
     * keyboard is shown, its keys. Every match is handled; the loops do not stop at the first hit.
     */
    @Override
    public void onClick(float x, float y) {
        for (Sprite s : sprites)
            if (s.hitTest(x, y))
                s.onClick();
        // Clearing highlights and ending both drags here means the next move must again start
        // inside a frame before it scrolls.
        onDeselectAll();
        // Walked from the end; a tapped level only sets scrollOffset, so removing nothing here
        // keeps the indices valid.
        for (int i = levels.list.items.size() - 1; i >= 0; i--) {
            LevelsPanel.LevelList.LevelItem item = levels.list.items.valueAt(i);
            if (item.hitTest(x, y))
                item.onClick();
        }
        // NameField.onClick does nothing. Cursor placement happens through onMove.
        if (ratesOverlay != null) {
            if (ratesOverlay.nameField.hitTest(x, y))
                ratesOverlay.nameField.onClick();
            // Keys are tested after the listed sprites, so a page button tap in the same click has
            // already hidden the keyboard and no key fires.
            if (ratesOverlay.keyboard.active)
                for (ArrayList<Sprite> row : ratesOverlay.keyboard.rows)
                    for (Sprite key : row)
                        if (key.hitTest(x, y))
                            key.onClick();
        }
    }


    /**
     * Full layout of every widget, wrapped in the same catch-and-log as update.
     */
    @Override
    public void draw() {
        try {
            for (Sprite s : sprites)
                s.draw();
            counter.draw();
            // The first pass refreshes levelCount from the opened levels. The target is then set
            // to that level, and the second pass lays out again; update later moves position
            // there, so the carousel opens on the first unpassed level.
            levels.layout();
            // Overwrites any earlier scroll target each time the screen is drawn.
            levels.list.scrollOffset = levels.list.levelCount;
            levels.layout();
            if (ratesOverlay != null) ratesOverlay.draw();
        } catch (Throwable t) {
            MyApplication.getInstance().getLogger().logException(t);
        }
    }

    /**
     * Requests rates only while no overlay exists, and reports the number of opened levels every
     * time the screen is shown.
     */
    @Override
    void onShow() {
        // Once the overlay exists the client is not connected again here, so the leaderboard keeps
        // the list it already has.
        if (ratesOverlay == null)
            MyApplication.getInstance().gameRateClient.connect();
        MyApplication.getInstance().reportOpenedLevels(MainActivity.getOpenedLevels());
    }

    /**
     * Hides the keyboard so it is closed when the screen is shown again.
     */
    @Override
    void onHide() {
        if (ratesOverlay != null)
            ratesOverlay.keyboard.active = false;
    }


    /**
     * Clears every highlight and ends any drag in progress. Nulling dragStart lets inertia resume
     * and allows placeCursor to act again.
     */
    @Override
    public void onDeselectAll() {
        for (Sprite s : sprites)
            s.setHighlighted(false);

        // lastTime is cleared together with dragStart so a new drag starts its timing from its own
        // first event.
        if (levels.list.dragStart != null) {
            levels.list.lastTime = null;
            levels.list.dragStart = null;
        }
        if (ratesOverlay != null && ratesOverlay.ratesList.dragStart != null) {
            ratesOverlay.ratesList.lastTime = null;
            ratesOverlay.ratesList.dragStart = null;
        }
    }

    /**
     * Back navigation goes to the menu screen through the dispatcher.
     */
    @Override
    public void onBack() {
        dispatcher.setNextScreen(dispatcher.menuScreen);
    }
}
