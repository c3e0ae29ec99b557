/*
 * A developer console for the picture library: a full-screen group with one text field, where
 * Enter runs the typed line as a space-separated command through enterCommand. The constructor
 * loads the categories array from pictures/data.txt, and saveCategoryArrays writes it back in the
 * same dot-separated format. The mode field selects which picture folder setMod loads into the
 * library map and which commands may run. Most commands move, repack or rewrite compressed picture
 * files between the app's local data folder and fixed absolute work folders, then refresh the
 * screen through game.restart or regroupPictures. The VIP flag of a picture lives in a
 * "*vip=...*#" header inside its decompressed text, which setVip rewrites.
 */
package com.garvovio.color.free.pixelart.Utility;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.garvovio.color.free.pixelart.Actors.Library.Picture;
import com.garvovio.color.free.pixelart.L;
import com.garvovio.color.free.pixelart.MainClass;
import com.garvovio.color.free.pixelart.Screens.LibraryScreen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

public class Console extends Group {
    private static final String pathData = "D:\\Work\\Projects\\TieDyeData\\";
    /**
     * Static and assigned in the constructor, so every method, including the lambdas and anonymous
     * Pictures, reaches the same game; a second Console would replace it for both.
     */
    private static MainClass game;
    /**
     * Indexed by picture number; each value is that picture's category, -1 where data.txt has no
     * entry, or category + 100 once command1, command2 or a NORMAL-mode deletePicture has moved
     * the picture to the old folder.
     */
    public int[] categories;
    private final TextField textField;
    /**
     * Starts as NORMAL and is changed only inside setMod; command1, command2, command3,
     * randomPicture and repositionImage check it before touching any file.
     */
    private Mode mod = Mode.NORMAL;

    public Console(final MainClass game) {
        Console.game = game;
        this.setPosition(0, 0);
        this.setSize(MainClass.width, MainClass.height);
        // The same one-pixel region serves as cursor, selection and background, and the text is
        // drawn in opaque black.
        TextField.TextFieldStyle style = new TextField.TextFieldStyle(game.manager.getFont(0), new Color(0f, 0f, 0f, 1f), new TextureRegionDrawable(game.getRegion("Pixel")), new TextureRegionDrawable(game.getRegion("Pixel")), new TextureRegionDrawable(game.getRegion("Pixel")));
        this.textField = new TextField("", style);
        textField.setSize(MainClass.wVirtualSize, 60);
        textField.setPosition(MainClass.x0, 1860);
        textField.setMessageText("Enter task");
        textField.setAlignment(Align.left);
        // On Enter, the text is run first and then cleared, so the command always sees the full
        // line; returning false does not mark the key event as handled.
        textField.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Input.Keys.ENTER) {
                    enterCommand(textField.getText());
                    textField.setText("");
                }
                return false;
            }
        });
        this.addActor(textField);
        // Fixed capacity of 23 353 picture numbers; a data.txt with more entries makes the loop
        // below throw ArrayIndexOutOfBoundsException.
        categories = new int[23_353];
        Arrays.fill(categories, -1);
        // The split is on a literal dot, and String.split drops trailing empty strings, so the
        // trailing dot written by saveCategoryArrays yields no empty token; "3.-1.12." gives
        // categories[0]=3, [1]=-1, [2]=12.
        String[] strArray = Gdx.files.internal("pictures/data.txt").readString().split("\\.");
        int index = 0;

        for (String str : strArray) {
            categories[index] = Integer.parseInt(str);
            index++;
        }
    }

    /**
     * Token 0 is the command and later tokens are its arguments; a command that needs an argument
     * that is absent throws ArrayIndexOutOfBoundsException, except "y", which catches it. Early
     * returns skip the closing "Complete command" log.
     */
    private void enterCommand(String line) {
        String[] array = line.split(" ");
        String command = array[0];
        switch (command) {
            // Jumps to one picture: logs its data-file category, turns off every category button
            // of its group, regroups the library to its category and moves the library camera to
            // its y.
            case "y": {
                int find;
                try {
                    find = Integer.parseInt(array[1]);
                } catch (Exception e) {
                    return;
                }
                L.Log("find=" + array[1] + " category=" + getCategory(find));
                Picture picture = game.libraryScreen.libraryMap.get(find);
                if (picture == null) {
                    return;
                }
                // Categories 0 to 7 belong to the easy button list and all others to the hard
                // list, so only the buttons of the matching group are cleared.
                if (picture.category < 8) {
                    for (int i = 0; i < game.libraryScreen.easyCategoryArray.size; i++) {
                        game.libraryScreen.easyCategoryArray.get(i).setActive(false);
                    }
                } else {
                    for (int i = 0; i < game.libraryScreen.hardCategoryArray.size; i++) {
                        game.libraryScreen.hardCategoryArray.get(i).setActive(false);
                    }
                }
                game.libraryScreen.regroupPictures(picture.category);
                // The camera takes the picture's y after regroupPictures has run, not its position
                // before the regroup.
                MainClass.cameraLibrary.position.y = picture.getY();
                L.Log("y: picture=" + picture.intPicture + " category=" + picture.category + " yPicture=" + picture.getY());
                break;
            }
            case "sw":
            case "swap":
            case "repo":
                repositionImage(array[1], array[2]);
                break;
            // The argument is both the first new number and the pack name: "packNew 500" with
            // three pictures writes entries 500.ext, 501.ext and 502.ext, each as
            // name!1!content!0!, in map iteration order.
            case "packNew": {
                final String fileName = array[1];
                int number = Integer.parseInt(fileName);
                L.Log("pack new:" + fileName);
                com.badlogic.gdx.utils.StringBuilder builder = new com.badlogic.gdx.utils.StringBuilder();
                for (Picture element : game.libraryScreen.libraryMap.values()) {
                    String string;
                    FileHandle picFile = element.getFile();
                    String ext = picFile.extension();
                    L.Log("Picture:" + number + "." + ext);
                    try {
                        string = Utility.decompress(picFile.readBytes());
                        builder.append(number).append(".").append(ext).append("!1!").append(string).append("!0!");
                    } catch (IOException e) {
                        L.Log("Error decompress----");
                    }
                    // The file is moved into a subfolder named after the pack even when its
                    // decompression failed; setMod("all") later reads these subfolders back.
                    picFile.moveTo(Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\New\\Debug\\Pictures\\" + fileName + "\\" + number + "." + ext));
                    number++;
                }
                L.Log("Save pack");
                try {
                    Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\New\\Packs\\" + fileName + ".pack").writeBytes(Utility.compress(builder.toString()), false);
                    // The debug copy's name carries the number after the last picture, so three
                    // pictures from 500 give "500(503).txt".
                    Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\New\\Debug\\" + fileName + "(" + number + ").txt").writeString(builder.toString(), false);
                } catch (IOException e) {
                    L.Log("Error decompress----");
                }
                break;
            }

            // Copies every old picture into Temp with extension ".0", so each pack can look files
            // up by number alone, then builds packs 0 to 169; pack 3 covers numbers 300 to 399.
            case "packOld":
                // Packs below this number are not rebuilt, so a run can start part-way through.
                final int startPack = 0;

                FileHandle prevFolder = Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\\\Old\\Temp\\");
                prevFolder.mkdirs();
                FileHandle[] elements = Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\Old\\Pictures\\").list();
                for (FileHandle element : elements) {
                    // copyTo leaves the Old Pictures originals in place; only the Temp copies are
                    // packed and later deleted.
                    element.copyTo(Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\\\Old\\Temp\\" + element.nameWithoutExtension() + ".0"));
                }

                // each pack holds up to 100 consecutive picture numbers
                int MAX_AMOUNT_PACKS = 170;
                for (int stepPack = startPack; stepPack < MAX_AMOUNT_PACKS; stepPack++) {
                    com.badlogic.gdx.utils.StringBuilder builder = new com.badlogic.gdx.utils.StringBuilder();
                    for (int index = stepPack * 100; index < stepPack * 100 + 100; index++) {
                        FileHandle picture = Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\Old\\Temp\\" + index + ".0");
                        // Gaps in the numbering are skipped, and a range with no files still
                        // writes a pack of an empty compressed string.
                        if (!picture.exists()) {
                            continue;
                        }
                        String string;
                        L.Log("Picture:" + picture.nameWithoutExtension() + "." + picture.extension());

                        try {
                            string = Utility.decompress(picture.readBytes());
                            // name() keeps the ".0" suffix, so old-pack entries are "number.0"
                            // rather than "number.category".
                            builder.append(picture.name()).append("!1!").append(string).append("!0!");
                        } catch (IOException e) {
                            L.Log("Error decompress----");
                        }
                    }

                    try {
                        Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\Old\\Packs\\" + stepPack + ".pack").writeBytes(Utility.compress(builder.toString()), false);
                    } catch (IOException ex) {
                        L.ERROR(ex.getMessage());
                    }
                }

                // Removes the Temp copies once all packs are written.
                Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\\\Old\\Temp\\").deleteDirectory();
                break;
            // Has no body; only the completion log runs.
            case "test01":


                break;

            // Deletes the local drawing, finished and canvas progress folders, then restarts so
            // the library reloads without them.
            case "clearmywork":
            case "clear":
            case "cm":
                Gdx.files.local("pictures/dataDraw/").deleteDirectory();
                Gdx.files.local("pictures/dataFinish/").deleteDirectory();
                Gdx.files.local("pictures/canvasDraw/").deleteDirectory();
                game.restart();
                break;
            // Builds the same entry format as packNew, numbered from 0, without moving any file,
            // and reports the compressed size in MiB: 3 145 728 bytes prints 3.0.
            case "sizePack": {
                int position = 0;
                com.badlogic.gdx.utils.StringBuilder builder3 = new com.badlogic.gdx.utils.StringBuilder();
                for (Picture element : game.libraryScreen.libraryMap.values()) {
                    String string;
                    FileHandle picFile = element.getFile();
                    String ext = picFile.extension();
                    L.Log("Picture:" + position + "." + ext);
                    try {
                        string = Utility.decompress(picFile.readBytes());
                        builder3.append(position).append(".").append(ext).append("!1!").append(string).append("!0!");
                    } catch (IOException e) {
                        L.Log("Error decompress----");
                    }
                    position++;
                }
                try {
                    FileHandle temp = Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\New\\Temp\\temp.pack");
                    temp.writeBytes(Utility.compress(builder3.toString()), false);
                    L.Log("Size Pack:" + ((double) temp.length() / (1024 * 1024)));
                } catch (IOException e) {
                    L.Log("Error decompress----");
                }
                break;
            }
            // For each picture number i, tests local files i.0 to i.19 against the expected
            // category categories[i]. The expected extension sets errM; any other extension is
            // reported as a duplicate if the expected file also exists, as deleted if the entry is
            // -1, and otherwise as misplaced.
            case "checkData":
            case "cd":
                for (int i = 0; i < categories.length; i++) {
                    int main = categories[i];
                    boolean err = false;
                    boolean errM = false;
                    for (int number = 0; number < 20; number++) {
                        FileHandle handle = Gdx.files.local("pictures/data/" + i + "." + number);
                        if (handle.exists()) {
                            if (number == main) {
                                errM = true;
                                continue;
                            }
                            FileHandle handleOrigin = Gdx.files.local("pictures/data/" + i + "." + main);
                            if (handleOrigin.exists()) {
                                L.ERROR("++(Duplicate) " + handle.path() + " origin= " + handleOrigin.path());
                            } else if (main == -1) {
                                L.ERROR("++(DeleteImage -1)=" + handle.path());
                            } else {
                                L.ERROR("++++Find=" + handle.path() + " category=" + main);
                            }
                            err = true;
                        }
                    }
                    // A missing file is reported only when no file was found at all and the entry
                    // is from 0 to 20, so numbers marked -1 or +100 never trigger it.
                    if (!err && !errM && main != -1 && main <= 20) {
                        L.ERROR("----File don't find =pictures/data/" + i + "." + main);
                    }
                }
                L.Log("Finish-------------");
                break;
            case "vip":
                // Flips the global VIP switch.
                MainClass.vip = !MainClass.vip;
                L.Log("Vip=true");
                break;
            // setStatistic stores each picture's statistic in its name, and the map is rebuilt in
            // ascending order of that number; pictures without statistics carry "-99" and come
            // first.
            case "stat2":
                setStatistic();
                Array<Picture> values = new Array<>();
                for (Picture element : game.libraryScreen.libraryMap.values()) {
                    values.add(element);
                }
                values.sort(Comparator.comparingInt(picture1 -> Integer.parseInt(picture1.getName())));

                // A new LinkedHashMap keeps insertion order, so the sorted order becomes the
                // library's iteration order for regroupPictures.
                game.libraryScreen.libraryMap = new LinkedHashMap<>();

                for (Picture value : values) {
                    game.libraryScreen.libraryMap.put(value.intPicture, value);
                }
                game.libraryScreen.regroupPictures(game.libraryScreen.activeCategory);

                break;
            // Keeps only pictures whose statistic is 9 or less, including the "-99" ones without
            // data; the others are removed from the stage and the map.
            case "stat3":
                setStatistic();
                IntArray pictureArray = new IntArray();

                for (Picture element : game.libraryScreen.libraryMap.values()) {
                    int amount = Integer.parseInt(element.getName());
                    if (amount > 9) {
                        element.remove();
                        pictureArray.add(element.intPicture);
                    }
                }
                // Map removal waits until the loop over values() ends, because removing entries
                // during that iteration would throw ConcurrentModificationException.
                for (int i = 0; i < pictureArray.size; i++) {
                    game.libraryScreen.libraryMap.remove(pictureArray.get(i));
                }
                game.libraryScreen.regroupPictures(game.libraryScreen.activeCategory);

                break;
            case "stat":
                setStatistic();
                break;
            // NORMAL mode only. Each picture with a statistic of 9 or less, including "-99", moves
            // from local data to the old folder as number.category, and its entry becomes category
            // + 100; picture 42 in category 3 becomes 103. The array is saved and the game
            // restarted.
            case "command1":
                if (mod != Mode.NORMAL) {
                    return;
                }
                setStatistic();
                int count = 0;
                for (Picture element : game.libraryScreen.libraryMap.values()) {
                    int amount = Integer.parseInt(element.getName());
                    if (amount <= 9) {
                        L.Log("picture=" + element.intPicture + " amount=" + amount);
                        Gdx.files.local(element.getFile().path()).moveTo(Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\\\Old\\Pictures\\" + element.intPicture + "." + element.category));
                        categories[element.intPicture] = element.category + 100;
                        count++;
                    }
                }
                saveCategoryArrays();
                game.restart();
                L.Log("amount to old:" + count);
                break;
            // Same as command1, with a threshold of 15 and only for categories of 10 or more and
            // numbers below 15 000.
            case "command2":
                if (mod != Mode.NORMAL) {
                    return;
                }
                setStatistic();
                count = 0;
                for (Picture element : game.libraryScreen.libraryMap.values()) {
                    int amount = Integer.parseInt(element.getName());
                    if (amount <= 15) {
                        if (element.category >= 10 && element.intPicture < 15_000) {
                            L.Log("picture=" + element.intPicture + " amount=" + amount);
                            Gdx.files.local(element.getFile().path()).moveTo(Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\\\Old\\Pictures\\" + element.intPicture + "." + element.category));
                            categories[element.intPicture] = element.category + 100;
                            count++;
                        }
                    }
                }
                saveCategoryArrays();
                game.restart();
                L.Log("amount to old:" + count);
                break;
            // OLD mode only, and the reverse of command2: pictures with a statistic above 10, a
            // category of 10 or more and a number below 15 000 go back to local pictures/data, and
            // their entries lose the +100 mark.
            case "command3":
                if (mod != Mode.OLD) {
                    return;
                }
                setStatistic();
                count = 0;
                for (Picture element : game.libraryScreen.libraryMap.values()) {
                    int amount = Integer.parseInt(element.getName());
                    if (amount > 10) {
                        if (element.category >= 10 && element.intPicture < 15_000) {
                            L.Log("return picture=" + element.intPicture);
                            Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\\\Old\\Pictures\\" + element.intPicture + "." + element.category).moveTo(Gdx.files.local("pictures\\data\\" + element.intPicture + "." + element.category));
                            categories[element.intPicture] = element.category;
                            count++;
                        }
                    }
                }
                saveCategoryArrays();
                game.restart();
                L.Log("amount to old:" + count);
                break;
            case "random":
                // Either bound may come first; randomPicture swaps them.
                int from = Integer.parseInt(array[1]);
                int to = Integer.parseInt(array[2]);
                randomPicture(from, to);
                break;
            // Counts pictures and VIP pictures per category, reading each file's header;
            // categories must be 0 to 19 to fit the arrays.
            case "sumVip":
            case "sumvip":
                int[] vipCategory = new int[20];
                int[] sumCategory = new int[20];
                for (Picture picture1 : game.libraryScreen.libraryMap.values()) {
                    if (Utility.readFile(picture1.getFile()).vip) {
                        vipCategory[picture1.category]++;
                    }
                    sumCategory[picture1.category]++;
                }
                for (int i = 0; i < 20; i++) {
                    if (sumCategory[i] <= 0) {
                        continue;
                    }
                    // The percentage is truncated: 3 VIP of 7 gives 300 / 7 = 42.85, printed as
                    // 42%. Empty categories are skipped above, so the divisor is never zero.
                    L.Log(game.manager.getText("category" + i) + ": sum=" + sumCategory[i] + " vip=" + (int) ((double) (vipCategory[i] * 100) / sumCategory[i]) + "%");
                }
                break;
            case "debug":
                // Flips the global debug flag and hides the console, which also drops keyboard
                // focus through setVisible.
                MainClass.debug = !MainClass.debug;
                this.setVisible(false);
                break;
            case "mod":
                setMod(array[1]);
                break;
            // Writes a "*vip=false*#" header into every file of that folder, whether or not a
            // header was there before.
            case "nva":
            case "notVipAll":
                FileHandle[] list = Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\Old\\Pictures-mod-0\\").list();
                for (FileHandle element : list) {
                    L.Log("setVip=" + element + " vip=false");
                    setVip(element, false);
                }
                break;
            // Three separate passes, so VIP spacing is computed within each category group and
            // never across groups.
            case "randomVipAll":
            case "rva":
                randomVipAll(new int[]{0, 1, 2, 3, 4, 5});
                randomVipAll(new int[]{10, 11, 12, 13, 14, 15});
                randomVipAll(new int[]{6});
                break;
            case "av":
            case "amountVip":
                int amount = 0;
                // Each VIP picture re-reads and decompresses its file through isVip, and the
                // running count is logged at each hit.
                for (Picture picture1 : game.libraryScreen.libraryMap.values()) {
                    if (isVip(picture1)) {
                        L.Log("amountVip=" + ++amount);
                    }
                }
                L.Log("amount pictures:" + game.libraryScreen.libraryMap.values().size() + " vip=" + amount + " (" + ((float) amount / game.libraryScreen.libraryMap.values().size()) * 100 + "%)");
                break;
            case "hideNotVip":
                L.Log("hideNotAd");
                // The file scan runs as a task on game.mainServices; only the regroup is posted
                // back to the application thread with postRunnable.
                game.mainServices.submit(() -> {
                    IntArray pictureArray2 = new IntArray();
                    for (Picture element : game.libraryScreen.libraryMap.values()) {
                        if (!Utility.readFile(element.getFile()).vip) {
                            pictureArray2.add(element.intPicture);
                        }
                        L.Log("+");
                    }
                    // Pictures are removed after the scan, not while iterating values().
                    for (int i = 0; i < pictureArray2.size; i++) {
                        game.libraryScreen.libraryMap.remove(pictureArray2.get(i));
                    }
                    L.Log("hideNotAd complete");
                    Gdx.app.postRunnable(() -> game.libraryScreen.regroupPictures(game.libraryScreen.activeCategory));
                });
                break;
            case "loadAll":
                L.Log("loadAll");
                // Calls load on every picture in the map, skipping null values.
                for (Picture element : game.libraryScreen.libraryMap.values()) {
                    if (element != null) {
                        element.load();
                    }
                }
                L.Log("finish");
                break;
            case "vipFile":
                L.Log("vipFile create");
                com.badlogic.gdx.utils.StringBuilder builder2 = new com.badlogic.gdx.utils.StringBuilder();
                for (Picture element : game.libraryScreen.libraryMap.values()) {
                    PictureData data = Utility.readFile(Gdx.files.local(element.getFile().path()));
                    // Writes one "1." or "0." per picture in map iteration order, and a null read
                    // counts as 0; the output has no picture numbers, so its positions follow that
                    // order.
                    builder2.append(data != null && data.vip ? 1 : 0).append(".");
                }
                Gdx.files.local("data3.txt").writeString(builder2.toString(), false);
                L.Log("finish");
                break;
            // Moves pictures into category 6 when the side, taken as the truncated square root of
            // the pixel count, is at most 100 or the palette has at most 16 colours; 10 000 pixels
            // gives 100 and always moves, while 10 201 gives 101 and moves only with a small
            // palette.
            case "setEasy":
                for (Picture element : game.libraryScreen.libraryMap.values()) {
                    // Pictures already at 6 in the array are skipped, so running the command again
                    // does not re-read them.
                    if (categories[element.intPicture] == 6) {
                        continue;
                    }
                    PictureData data = Utility.readFile(Gdx.files.local(element.getFile().path()));
                    if ((int) Math.sqrt(data.pixels.length) <= 100 || data.colorPalette.length <= 16) {
                        // The category is the file extension, so renaming to ".6" recategorises
                        // the file, and the array entry and the picture field follow.
                        Gdx.files.local(element.getFile().path()).moveTo(Gdx.files.local("pictures/data/" + element.intPicture + ".6"));
                        element.category = 6;
                        categories[element.intPicture] = 6;
                        L.Log(element.intPicture + " set category=6 " + game.manager.getText("category" + 6));
                    }
                }
                saveCategoryArrays();
                game.restart();
                break;
            default:
                // Unknown commands only log this header.
                L.Log("COMMANDS--------------------");
                break;
        }
        L.Log("Complete command:" + array[0]);
    }

    /**
     * Re-reads and parses the whole data file at each call rather than using the categories array,
     * and returns -2 for a number past the end of that list.
     */
    private int getCategory(int number) {
        IntArray temp = new IntArray();
        String[] strArray = Gdx.files.internal("pictures/data.txt").readString().split("\\.");
        for (String str : strArray) {
            temp.add(Integer.parseInt(str));
        }
        if (number >= temp.size) {
            return -2;
        }
        return temp.get(number);
    }

    /**
     * Draws n distinct integers in [min, max] by rejection: each draw is checked against all kept
     * values and drawn again if already present; with n equal to the range size the result is a
     * permutation, for example 0..3 with n = 4. With n = 0 and max = min - 1, the check passes and
     * the loop never calls nextInt, so an empty array is returned.
     */
    public static int[] getRandomSequenceNumber(int min, int max, int n, Random random) {
        if (n > (max - min + 1)) {
            throw new IllegalArgumentException(
                    "Ошибка, допустимых числе меньше чем нужно. n > max - min + 1 ");
        }
        IntArray temp = new IntArray();
        outer:
        while (temp.size != n) {
            int val = min + random.nextInt(max - min + 1);
            for (int i = 0; i < temp.size; i++) {
                if (temp.get(i) == val) {
                    continue outer;
                }
            }
            temp.add(val);
        }
        return temp.toArray();
    }


    /**
     * Linear membership test of category in the given list.
     */
    private boolean isCorrectCat(int category, int[] categories) {
        for (int cat : categories) {
            if (cat == category) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decompresses and parses the picture's file at every call; nothing is cached.
     */
    private boolean isVip(Picture picture) {
        return Utility.readFile(picture.getFile()).vip;
    }

    /**
     * NEW mode only. Moves pictures numbered range1 to range2 into Temp, then moves them back
     * under consecutive numbers from range1 in random order, each keeping its own category
     * extension. With 10.3, 11.5 and 12.3 and arr = [2, 0, 1], the results are 10.3 from the old
     * 12, 11.3 from the old 10 and 12.5 from the old 11. Gaps close up: if only 10 and 12 exist,
     * they become 10 and 11.
     */
    private void randomPicture(int range1, int range2) {
        if (mod != Mode.NEW) {
            return;
        }
        if (range1 > range2) {
            int buf = range1;
            range1 = range2;
            range2 = buf;
        }

        int count = 0;
        // Sized for the full range, but filled from index 0 in ascending picture number, so only
        // the first count slots are used.
        FileHandle[] elements = new FileHandle[range2 - range1 + 1];
        // Scans the whole map for each number of the range, so the cost is range size times map
        // size.
        for (int j = 0; j < range2 - range1 + 1; j++)
            for (Picture element : game.libraryScreen.libraryMap.values()) {
                if (element == null) {
                    continue;
                }
                if (element.intPicture == j + range1) {
                    // Both paths are built from intPicture and category, not from getFile.
                    elements[count] = Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\New\\Temp\\" + element.intPicture + "." + element.category);
                    Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\New\\Pictures\\" + element.intPicture + "." + element.category)
                            .moveTo(elements[count]);
                    L.Log(count + " pictures/data/" + element.intPicture + "." + element.category + " move to" + "D:\\Work\\Projects\\TieDyeData\\New\\Temp\\" + element.intPicture + "." + element.category);
                    count++;
                }
            }

        // arr is a permutation of 0..count-1 and indexes only the files moved here, so other
        // files left in Temp are not touched.
        int[] arr = getRandomSequenceNumber(0, count - 1, count, new Random());
        L.Log("RandomPicture: amount=" + count + " random=" + Arrays.toString(arr));
        String name;
        int category;
        for (int j = 0; j < count; j++) {
            // The extension is parsed as a short and widened to int.
            category = Short.parseShort(elements[arr[j]].extension());
            name = elements[arr[j]].nameWithoutExtension();
            Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\New\\Temp\\" + name + "." + category)
                    .moveTo(Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\New\\Pictures\\" + (range1 + j) + "." + category));
            L.Log("D:\\Work\\Projects\\TieDyeData\\New\\Temp\\" + name + "." + category + " to " +
                    "D:\\Work\\Projects\\TieDyeData\\New\\Pictures\\" + (range1 + j) + "." + category);
        }
        L.Log("Finish");
        // Reloads the NEW folder so map keys match the renamed files.
        setMod("new");
    }

    /**
     * Walks the pictures of the given categories in map order and marks some non-VIP pictures as
     * VIP. deltaVip counts the non-VIP pictures still to pass before the next one is marked, and
     * it is drawn as 1 or 2 after any existing or newly set VIP picture. A picture is not marked
     * if the next one is already VIP.
     */
    private void randomVipAll(int[] catArray) {
        L.Log("randomVipAll categorues=" + Arrays.toString(catArray));
        int deltaVip;
        Random random = new Random();
        deltaVip = random.nextInt(2) + 1;
        // A copy of the values, so filtering it leaves the library map untouched.
        List<Picture> picList = new ArrayList<>(game.libraryScreen.libraryMap.values());
        for (Iterator<Picture> iterator = picList.iterator(); iterator.hasNext(); ) {
            Picture picture = iterator.next();
            if (!isCorrectCat(picture.category, catArray)) {
                iterator.remove();
            }
        }
        int skip = 0;
        // The last two pictures are never visited, so picList.get(i + 1) below is always in range.
        for (int i = 0; i < picList.size() - 2; i++) {
            Picture picture = picList.get(i);
            boolean vip = isVip(picture);
            if (!isCorrectCat(picture.category, catArray)) {
                continue;
            }
            int ip = i + 1;
            L.Log("update: intPicture=" + picture.intPicture + "." + picture.category + " vip=" + vip + " deltaVip=" + deltaVip);

            if (vip) {
                deltaVip = random.nextInt(2) + 1;
                continue;
            } else {
                if (deltaVip != 0) {
                    deltaVip--;
                    continue;
                }
                boolean vipPlus = isVip(picList.get(ip));
                L.Log("picture+1=" + picList.get(ip).intPicture + " vip=" + vipPlus);
                if (vipPlus) {
                    continue;
                }
                setVip(picture, true);
                deltaVip = random.nextInt(2) + 1;
                // The skip counter limits gaps of 1: with skip at 0, a draw of 1 is kept and skip
                // becomes 2; the next two draws of 1 are turned into 2, counting skip down to 0
                // again.
                if (deltaVip == 1) {
                    if (skip == 0) {
                        skip = 2;
                    } else {
                        skip--;
                        deltaVip = 2;
                    }
                }
            }
        }
    }

    /**
     * NEW mode only. Swaps the numbers of two pictures, each keeping its own category: with 5.2
     * and 9.4, "sw 5 9" gives 5.4 and 9.2. A bad number or a number missing from the map (the
     * NullPointerException) is logged and nothing moves.
     */
    private void repositionImage(String file1, String file2) {
        if (mod != Mode.NEW) {
            return;
        }
        int i1;
        int i2;
        int cat1;
        int cat2;
        try {
            i1 = Integer.parseInt(file1);
            i2 = Integer.parseInt(file2);
            cat1 = game.libraryScreen.libraryMap.get(i1).category;
            cat2 = game.libraryScreen.libraryMap.get(i2).category;
        } catch (Exception exc) {
            L.ERROR("reposition error:" + exc.getMessage());
            return;
        }

        // The first file goes through Temp because, when both categories are equal, the second
        // move's target is the first file's own name.
        Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\New\\Pictures\\" + i1 + "." + cat1)
                .moveTo(Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\New\\Temp\\" + i1 + "." + cat1));
        Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\New\\Pictures\\" + i2 + "." + cat2)
                .moveTo(Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\New\\Pictures\\" + i1 + "." + cat2));
        Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\New\\Temp\\" + i1 + "." + cat1)
                .moveTo(Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\New\\Pictures\\" + i2 + "." + cat1));
        // Reloads the NEW folder so the map matches the swapped names.
        setMod("new");
        L.Log("repo: " + i1 + "." + cat1 + " " + i2 + "." + cat2);
    }

    /**
     * Writes every entry followed by a dot, including the last, so [3, -1] becomes "3.-1."; the
     * constructor's split reads it back unchanged.
     */
    private void saveCategoryArrays() {
        com.badlogic.gdx.utils.StringBuilder builder = new com.badlogic.gdx.utils.StringBuilder();
        for (int cat : categories) {
            builder.append(cat).append(".");
        }
        Gdx.files.local("pictures/data.txt").writeString(builder.toString(), false);
    }

    /**
     * "normal" only restarts the game. "all" adds every file from each pack subfolder left by
     * packNew to the current map without clearing it. "new" and "old" clear the map and fill it
     * from their folder. Each file name must be number.category, or Integer.parseInt throws.
     */
    private void setMod(String mod) {
        L.Log("setMod=" + mod);
        // "NEW" and "OLD" are mapped to "new" and "old", so restart can pass Mode.toString().
        // Other names are case-sensitive, and an unknown name leaves the mode unchanged.
        switch (mod.equals("NEW") || mod.equals("OLD") ? mod.toLowerCase() : mod) {
            case "normal": {
                this.mod = Mode.NORMAL;
                game.restart();
                break;
            }

            case "all": {
                this.mod = Mode.ALL;
                for (FileHandle folder : Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\New\\Debug\\Pictures").list()) {
                    for (FileHandle file : folder.list()) {
                        // getFile returns the captured file, so a later change of category does
                        // not change the path used.
                        Picture picture = new Picture(game, Integer.parseInt(file.nameWithoutExtension()), true, Integer.parseInt(file.extension())) {
                            @Override
                            public FileHandle getFile() {
                                return Gdx.files.absolute(file.toString());
                            }
                        };
                        game.libraryScreen.libraryMap.put(picture.intPicture, picture);
                    }
                }
                game.libraryScreen.regroupPictures(game.libraryScreen.activeCategory);
                break;
            }

            case "new": {
                this.mod = Mode.NEW;
                game.libraryScreen.libraryMap.clear();
                FileHandle[] elementArray = Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\New\\Pictures\\").list();
                for (FileHandle element : elementArray) {
                    // getFile is rebuilt from intPicture and category, so after setCategories
                    // renames the file and updates category, reads and moves follow the new name.
                    Picture picture = new Picture(game, Integer.parseInt(element.nameWithoutExtension()), true, Integer.parseInt(element.extension())) {
                        @Override
                        public FileHandle getFile() {
                            return Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\New\\Pictures\\" + this.intPicture + "." + this.category);
                        }
                    };
                    game.libraryScreen.libraryMap.put(picture.intPicture, picture);
                }
                game.libraryScreen.regroupPictures(game.libraryScreen.activeCategory);
                break;
            }

            case "old": {
                this.mod = Mode.OLD;
                game.libraryScreen.libraryMap.clear();
                FileHandle[] elementArray = Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\\\Old\\Pictures\\").list();
                for (FileHandle element : elementArray) {
                    Picture picture = new Picture(game, Integer.parseInt(element.nameWithoutExtension()), true, Integer.parseInt(element.extension())) {
                        @Override
                        public FileHandle getFile() {
                            return Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\\\Old\\Pictures\\" + this.intPicture + "." + this.category);
                        }
                    };
                    game.libraryScreen.libraryMap.put(picture.intPicture, picture);
                }
                game.libraryScreen.regroupPictures(game.libraryScreen.activeCategory);
                break;
            }
        }
        L.Log("setMod complete:" + this.mod.toString());
    }

    /**
     * Resets every picture name to "-99", then reads each file in the Statistics folder. Lines
     * after the "# Picture[FINISH_PICTURE]" marker and before "# VIP_Account[FINISH_PICTURE]" are
     * "number,value", and the value becomes that picture's name; "1234,17" names picture 1234
     * "17". A later file overwrites an earlier one for the same picture.
     */
    private void setStatistic() {
        for (Picture elem : game.libraryScreen.libraryMap.values()) {
            elem.setName(-99 + "");
        }
        FileHandle[] idList = Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\Statistics\\").list();
        for (FileHandle file : idList) {
            L.Log("file.name=" + file.name());
            String string = file.readString();
            String[] lines = string.split("\n");
            int status = 0;
            for (String line : lines) {
                // status 0 means the start marker has not been seen; each file starts over at 0.
                if (status == 0) {
                    if (line.trim().equals("# Picture[FINISH_PICTURE]")) {
                        L.Log("-----------Start----------");
                        status = 1;
                    }
                } else {
                    if (line.trim().equals("# VIP_Account[FINISH_PICTURE]")) {
                        break;
                    }
                    String[] subLine = line.split(",");
                    try {
                        int intPicture = Integer.parseInt(subLine[0]);
                        Picture picture = game.libraryScreen.libraryMap.get(intPicture);
                        if (picture != null) {
                            picture.setName(subLine[1]);
                        }
                    } catch (Exception e) {
                        // malformed lines are skipped
                    }
                }

            }
        }

    }

    /**
     * Toggles using closeImage, which setVip(picture, vip) keeps in step with the header it
     * writes.
     */
    private void setVip(Picture picture) {
        setVip(picture, !picture.closeImage);
    }

    /**
     * OLD moves the old file to a separate folder and clears the +100 mark; NORMAL moves the local
     * file out and sets category + 100; NEW moves the file to the Delete folder; ALL touches no
     * file. In every mode the picture leaves the map and the stage.
     */
    public void deletePicture(Picture picture) {
        if (mod == Mode.OLD) {
            L.Log("return picture=" + picture.intPicture);
            Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\\\Old\\Pictures\\" + picture.intPicture + "." + picture.category).moveTo(Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\\\Old\\Pictures-to-old-2\\" + picture.intPicture + "." + picture.category));
            categories[picture.intPicture] = picture.category;
            saveCategoryArrays();
        }
        if (mod == Mode.NORMAL) {
            L.Log("delete picture=" + picture.intPicture);
            Gdx.files.local(picture.getFile().path()).moveTo(Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\\\Old\\Pictures-090824\\" + picture.intPicture + "." + picture.category));
            categories[picture.intPicture] = picture.category + 100;
            saveCategoryArrays();
        }
        if (mod == Mode.NEW) {
            Gdx.files.absolute(picture.getFile().path()).moveTo(Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\\\New\\Delete\\" + picture.intPicture + "." + picture.category));
        }
        game.libraryScreen.libraryMap.remove(picture.intPicture);
        picture.remove();
    }

    /**
     * Uses the keys held at call time in a fixed order: D deletes, left Ctrl toggles VIP, C moves
     * the picture to MainClass.debugCategory unless it is already there. Returns true only when an
     * action ran.
     */
    public boolean executeDebug(Picture picture) {
        if (Gdx.input.isKeyPressed(Input.Keys.D)) {
            deletePicture(picture);
            return true;
        } else if (Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT)) {
            setVip(picture);
            return true;
        } else if (Gdx.input.isKeyPressed(Input.Keys.C)) {
            if (picture.category != MainClass.debugCategory) {
                setCategories(picture);
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads the NEW or OLD folder; Mode.toString gives "NEW" or "OLD", which setMod maps to
     * lower case. NORMAL and ALL do nothing.
     */
    public void restart() {
        if (mod == Mode.NORMAL || mod == Mode.ALL) {
            return;
        }
        setMod(mod.toString());
    }

    /**
     * Renames the file's category extension to MainClass.debugCategory, in the New folder for NEW
     * or in local data for NORMAL, where the array is also saved. The actor is removed from the
     * stage but stays in the map; OLD and ALL only log.
     */
    public void setCategories(Picture picture) {
        L.Log("set:" + picture.intPicture + " to category=" + MainClass.debugCategory + " " + game.manager.getText("category" + MainClass.debugCategory));
        if (mod == Mode.NEW) {
            Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\New\\Pictures\\" + picture.intPicture + "." + picture.category)
                    .moveTo(Gdx.files.absolute("D:\\Work\\Projects\\TieDyeData\\New\\Pictures\\" + picture.intPicture + "." + MainClass.debugCategory));
            picture.category = MainClass.debugCategory;
            picture.remove();
        }
        if (mod == Mode.NORMAL) {
            Gdx.files.local("pictures/data/" + picture.intPicture + "." + picture.category).moveTo(Gdx.files.local("pictures/data/" + picture.intPicture + "." + MainClass.debugCategory));
            picture.category = MainClass.debugCategory;
            this.categories[picture.intPicture] = picture.category;
            saveCategoryArrays();
            picture.remove();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Showing the console gives the text field keyboard focus so typing goes straight in;
        // hiding it closes the on-screen keyboard and clears all focus.
        if (visible) {
            game.stage.setKeyboardFocus(textField);
        } else {
            Gdx.input.setOnscreenKeyboardVisible(false);
            game.stage.unfocusAll();
        }
        super.setVisible(visible);
    }

    /**
     * Replaces or adds the header: "*vip=false*#DATA" becomes "*vip=true*#DATA", and "DATA"
     * without a header becomes "*vip=true*#DATA". If decompression fails, the file is left as it
     * was.
     */
    private void setVip(FileHandle handle, boolean vip) {
        final String endVip = "#";
        com.badlogic.gdx.utils.StringBuilder builder = new com.badlogic.gdx.utils.StringBuilder();
        builder.append(vip ? "*vip=true*#" : "*vip=false*#");
        int index = 0;
        String string;
        try {
            string = Utility.decompress(handle.readBytes());
        } catch (IOException e) {
            return;
        }
        // skip an existing "*...#" header before copying the picture data
        char[] chars = string.toCharArray();
        // A header is assumed only when the first character is '*', and it ends at the first '#'.
        if (chars[0] == '*') {
            while (chars[index] != endVip.charAt(0)) {
                index++;
            }
            index++;
        }
        for (int i = index; i < chars.length; i++) {
            builder.append(chars[i]);
        }
        try {
            handle.writeBytes(Utility.compress(builder.toString()), false);
        } catch (IOException el) {
            L.ERROR("Error setVip: e=" + el.getMessage());
        }
    }

    private void setVip(Picture picture, boolean vip) {
        // The file is written before closeImage changes, so the flag follows the value just
        // requested.
        setVip(picture.getFile(), vip);
        picture.closeImage = vip;
        L.Log("setVip: " + picture.intPicture + " vip=" + picture.closeImage);
    }

    /**
     * Which picture set the library shows: the local data folder (NORMAL), the old folder, the new
     * folder, or pack folders added to the current set (ALL).
     */
    private enum Mode {
        NORMAL, OLD, NEW, ALL
    }
}
