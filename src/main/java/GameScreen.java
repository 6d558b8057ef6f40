/*
 * Glue between the game midlet and the device: a full-screen canvas that buffers key and touch
 * input, feeds it to the midlet, and draws soft-key hints over the game's own painting. Key
 * callbacks fill a held-key list and three five-slot event queues; dispatchInput later drains them
 * into midlet.handleKeyEvent with type 0 press, 1 release, 2 repeat and 3 soft-key hint. Images,
 * sounds and texts come from packed files whose IDs hold a file number in the high 16 bits and an
 * entry index in the low 16, cached one file at a time. setMidlet must run before initResources,
 * and initResources before any hint or text call, since both need the canvas instance and the
 * entry table.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Registered as listener on every player that createPlayer builds; its playerUpdate callback does
 * nothing.
 */
public final class GameScreen extends GameCanvas implements PlayerListener {

    /**
     * Receives every key event, pause and resume call and paint delegation; replaced on each
     * setMidlet call.
     */
    private static GameMidlet midlet;

    /** 是否暂停 */
    private static boolean paused;

    /** 是否要跳过恢复 */
    private static boolean skipResume = false;

    /**
     * Left soft-key hint slot; leftKeyId -1 means empty, and the label is drawn only when
     * leftImage is null.
     */
    private static int leftKeyId;
    private static String leftLabel;
    private static Image leftImage;
    private static int leftPriority;

    /**
     * Right soft-key hint slot, with the same rules as the left one.
     */
    private static int rightKeyId;
    private static String rightLabel;
    private static Image rightImage;
    private static int rightPriority;

    /** hashtable for storing entry values */
    private static Hashtable entries;

    private static Font font;
    /**
     * paint delegates only while this is true, and only repaintNow sets it, so repaints the system
     * asks for at other times draw nothing.
     */
    private static boolean painting;
    /**
     * Single canvas, created lazily by setMidlet and used by the static size, key-mapping and
     * resource methods.
     */
    static/* package */GameScreen instance;

    /**
     * Keys currently held, in press order; pendingKeyCount is the index of the last one, so -1
     * means none are held.
     */
    private static int[] pendingKeys;
    private static int pendingKeyCount;

    // 按下事件数组
    private static int[] pressQueue;
    /**
     * Index of the last queued press; the queue holds five events, and further presses are dropped
     * until dispatchInput resets it to -1.
     */
    private static int pressCount;

    // 抬起事件数组
    private static int[] releaseQueue;
    private static int releaseCount;

    // 重复事件数组
    private static int[] repeatQueue;
    private static int repeatCount;

    /**
     * Set by the key callbacks and cleared by dispatchInput once it has drained the matching
     * queue.
     */
    public static boolean hasPressed = false;
    public static boolean hasReleased = false;
    public static boolean hasRepeated = false;

    private static int lineHeight;

    /**
     * Indexed by getType, which returns 0, so every player is created as MIDI.
     */
    private final static String[] mimeTypes = { "audio/midi", "audio/wav",
            "audio/amr", "audio/mpeg" };

    // 音效文件扩展名，与mimeTypes的顺序一致
    private final static String[] fileExtensions = { ".mid", ".wav", ".amr",
            ".mp3" };

    /** 音效的播放器 */
    public static Player sfxPlayer;
    /** 背景音乐播放器 当前使用的音乐资源 */
    public static Player currentPlayer;
    /** 正在播放的音乐资源ID */
    private static int playingId;
    /**
     * Set by setPlayState; a value of 0 also releases the sound-effect player.
     */
    private static int sceneId;
    /** 音量等级，0为关闭声音 */
    private static int soundMode;
    /**
     * Remembered so resumePlayer can rebuild a closed player with the same loop count.
     */
    private static int soundLoops;
    /** 是否已经禁止声音 */
    private static boolean soundDisabled;

    /**
     * Re-read from the current player by updateRateControl before each use, because players are
     * replaced whenever music changes.
     */
    private static RateControl rateControl;
    private static MIDIControl midiControl;
    /**
     * Per-channel MIDI volumes, with -1 meaning no value has been set; setChannelVolume records
     * each value here.
     */
    private static int[] channelVolumes;
    private static int playbackRate;
    private static int volumeLevel;

    /**
     * When set, prepareRestore resets the matching setting before a new player starts and
     * applyRestore pushes it onto that player.
     */
    private static boolean restoreRate = false;
    private static boolean restoreVolume = false;
    private static boolean restoreChannels = false;

    /** 是否震动 */
    private static boolean vibrateEnabled;

    /** 0：从资源文件读取 */
    private static int storageMode;

    /** 已经读取的资源文件 */
    private static String loadedResource;
    /** 已读取的资源文件数据 */
    private static byte[] resourceData;

    /** 当前选择的语言 */
    private static int languageId;

    /** 已加载的文本 */
    private static String[] texts;

    /** *.jad配置文件参数数组 */
    private static String[] appStrings;

    /** 是否已锁住存储信息 */
    private static boolean storageLocked;
    /**
     * Created lazily by getProvider.
     */
    private static Actor provider;
    private static int interval = 1000;

    public GameScreen() {
        // Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated
        // instead of suppressing them.
        super(false);

        // 全屏绘制，同时隐藏电池状态与电量状态
        setFullScreenMode(true);

        // Five slots each; only pendingKeys grows past this, in keyPressed.
        pendingKeys = new int[5];

        // 按下事件数组
        pressQueue = new int[5];

        // 弹起事件数组
        releaseQueue = new int[5];

        // 重复事件数组
        repeatQueue = new int[5];

        // Each count stores the index of the last filled slot, so -1 marks an empty buffer.
        pendingKeyCount = -1;

        pressCount = -1;
        releaseCount = -1;
        repeatCount = -1;
    }

    /** 加载图素 */
    public static Image loadImage(int resId) {
        // ID -1 yields null; otherwise the bytes of the resource are decoded, and createImage
        // throws if they are not an image.
        Image image = null;

        if ((resId != -1) && (image == null)) {
            byte[] bytes = loadResource(resId);
            image = Image.createImage(bytes, 0, bytes.length);
        }

        return image;
    }

    /**
     * Replaces only the first occurrence: source "a%Ub%U", token "%U" and rep "x" give "axb%U".
     */
    private static String replaceToken(String source, String token, String rep) {
        String result;
        int index = source.indexOf(token);

        if (index >= 0) {
            result = (new StringBuffer()).append(source.substring(0, index))
                    .append(rep).append(source.substring(index + token.length()))
                    .toString();
        } else
            result = source;

        return result;
    }

    /**
     * 停止所播放的音乐
     */
    public static void stopMusic() {
        // stop keeps the player prefetched, so resumePlayer can start it again from where it
        // stopped; any exception is ignored.
        try {
            if (currentPlayer != null)
                currentPlayer.stop();
        } catch (Exception _ex) {

        }
    }

    /** 清空所有按键缓存；为0时先对缓存的按键发送抬起事件并禁止声音，为3时恢复声音 */
    public static void flushPendingKeys(int mode) {

        // Mode 0 sends a release event for every held key before forgetting them, so the game
        // never sees a key stuck down, and it also mutes playSound and resumePlayer. Mode 3
        // unmutes them, and any other mode only clears the held keys.
        if (mode == 0)
            for (int index = 0; index <= pendingKeyCount; index++)
                midlet.handleKeyEvent(pendingKeys[index], 1);

        pendingKeyCount = -1;
        if (mode == 0)
            soundDisabled = true;
        if (mode == 3)
            soundDisabled = false;
    }

    public static byte[] loadResource(int resId) {
        byte[] bytes = null;

        if (resId != -1) {
            // For example, ID 0x00020005 loads file "r2" and returns its entry 5.
            int fileNo = resId >>> 16;
            resId &= 0xffff;
            loadResourceFile((new StringBuffer()).append("r").append(fileNo)
                    .toString());
            bytes = extractEntry(resId);
        }

        return bytes;
    }

    /** 停止播放背景音乐 */
    public static void releaseMusic() {
        // Resetting playbackRate to 10 puts it back on the neutral step of setRate's scale.
        closePlayer(currentPlayer);
        playingId = -1;
        currentPlayer = null;
        playbackRate = 10;
    }

    @Override
    protected void hideNotify() {
        try {
            // Hiding the canvas pauses the app unless setFullScreen(false) already marked it
            // paused.
            if (!paused)
                midlet.pauseApp();
        } catch (Throwable throwable) {

        }
    }

    public static void setStorageLocked(boolean unlocked) {
        // The flag is inverted: passing true clears the lock and passing false sets it, which
        // makes writeRecord skip its writes.
        storageLocked = !unlocked;
    }

    /**
     * 关闭播放器
     * 
     * @param player
     *            待关闭的播放器
     */
    public static void closePlayer(Player player) {
        try {
            if (player != null)
                player.close();
        } catch (Exception _ex) {

        }
    }

    /**
     * 读取存档文件
     * 
     * @param recordName
     *            存档名
     * @return 读取到的数据
     */
    public static byte[] readRecord(String recordName) {
        GameMidlet.skipNextTick();
        byte[] bytes = null;

        try {
            // With createIfNecessary false a missing store throws, which is caught, so the result
            // is null. Only record 1 is read; writeRecord deletes the store and adds one record,
            // so that record is the first in a fresh store and gets ID 1.
            RecordStore recordStore = RecordStore.openRecordStore(recordName,
                    false);
            bytes = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        } catch (Exception _ex) {

        }

        return bytes;
    }

    /**
     * 播放音乐
     * 
     * @param resId
     *            音乐资源ID
     * @param loops
     *            播放方式 -1：永久循环
     */
    public static void playSound(int resId, int loops) {
        // Does nothing while muted, when soundMode is 0 or when resId is -1.
        if (soundDisabled)
            return;

        if ((soundMode != 0) && (resId != -1)) {
            // Defaults are reset before the old players close, so applyRestore can push them onto
            // the new player. Both players are released, so only one of them sounds at a time, and
            // playingId is stored last so resumePlayer can rebuild the player.
            prepareRestore();
            releaseSfx();
            releaseMusic();
            soundLoops = loops;
            currentPlayer = startPlayer(resId, loops, soundMode);
            applyRestore();
            playingId = resId;
        }
    }

    /**
     * 格式化文本数据
     * 
     * @param rawText
     *            带有特殊标签的真实数据
     * @param args
     *            待替换的内容数据
     * @return 替换后的字符串结果
     */
    public static String formatText(String rawText, String[] args) {
        String formattedText = rawText;

        try {
            // One argument replaces "%U"; several arguments replace "%0U", "%1U" and so on in
            // order, each only once. For example, "%0U of %1U" with {"3","7"} gives "3 of 7". An
            // empty array leaves the text unchanged, and a null array throws, which is caught so
            // the raw text is returned.
            if (args.length == 1)
                formattedText = replaceToken(rawText, "%U", args[0]);
            else
                for (int i = 0; i < args.length; i++)
                    formattedText = replaceToken(formattedText, (new StringBuffer())
                            .append("%").append(i).append("U").toString(), args[i]);
        } catch (Exception _ex) {

        }

        return formattedText;
    }

    /** 释放音效播放器 */
    public static void releaseSfx() {
        closePlayer(sfxPlayer);
        sfxPlayer = null;
    }

    /**
     * 按键释放：从按键缓存中移除该键，并加入抬起事件队列
     * 
     * @param keyCode
     *            释放的按键
     */
    @Override
    protected void keyReleased(int keyCode) {
        int removed = 0;
        // Removes every copy of the key and shifts the rest left in one pass: removed counts the
        // copies seen so far and is also the shift distance. E.g. [3,5,3,7] releasing 3 gives
        // [5,7] and the count drops by 2.
        for (int index = 0; index <= pendingKeyCount; index++) {
            if (pendingKeys[index] == keyCode)
                removed++;
            else
                pendingKeys[index - removed] = pendingKeys[index];
        }

        // Five releases at most are queued, but hasReleased is set even when the event is dropped.
        pendingKeyCount -= removed;
        if (releaseCount < 4)
            releaseQueue[++releaseCount] = keyCode;
        hasReleased = true;
    }

    /** 清除HUD显示 */
    public static void clearHud() {
        // The priorities stay set but are ignored while both IDs are -1.
        leftKeyId = -1;
        leftImage = null;
        leftLabel = null;

        rightKeyId = -1;
        rightImage = null;
        rightLabel = null;
    }

    /** @return 画布宽度 */
    public static int getCanvasWidth() {
        return instance.getWidth();
    }

    /**
     * 绘制自身
     * 
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    @Override
    public void paint(Graphics graphics) {
        // The game is drawn first, then the hints on top of it, then the midlet's overlay above
        // both.
        if (painting) {
            midlet.paint(graphics);
            drawHud(graphics);
            midlet.paintOverlay(graphics);
        }
    }

    public static void setMidlet(GameMidlet midlet) {
        // The canvas is built only on the first call; later calls just swap the midlet.
        if (instance == null)
            GameScreen.instance = new GameScreen();
        GameScreen.midlet = midlet;
    }

    public static void initResources() {
        // Fills 24 one-based string slots from the resource "p", then lets JAD properties
        // "DCHOC-1" to "DCHOC-24" override them. It then loads text 1, which also reads a language
        // file, creates a new hint table and sets up the font.
        GameMidlet.skipNextTick();

        appStrings = new String[24];
        try {
            InputStream is = instance.getClass().getResourceAsStream("p");

            DataInputStream ds;
            if (is != null) {
                ds = new DataInputStream(is);

                try {
                    // Reads (byte slot, UTF string) pairs until the stream ends; slot 1 fills
                    // appStrings[0]. A slot outside 1 to 24 throws, and the outer catch stops the
                    // loading there.
                    for (byte slot;; appStrings[slot - 1] = ds.readUTF())
                        slot = ds.readByte();
                } catch (EOFException _ex) {
                    ds.close();
                }
            }
        } catch (Exception _ex) {

        }
        for (int i = 1; i <= 24; i++) {
            String appKey = GameMidlet.getInstance().getAppProperty((new StringBuffer()).append("DCHOC-").append(i).toString());
            if (appKey != null)
                appStrings[i - 1] = appKey;
        }
        texts = new String[1];
        texts[0] = getText(1);
        entries = new Hashtable();
        leftKeyId = -1;
        rightKeyId = -1;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Adds 6 pixels of spacing to the font height, so a 12-pixel font gives 18.
        GameScreen.lineHeight = font.getHeight() + 2 + 2 + 2;

    }

    private static void updateRateControl() {
        if (currentPlayer != null) {
            rateControl = (RateControl) currentPlayer.getControl("RateControl");
        } else
            rateControl = null;
    }

    /**
     * 音量
     * 
     * @param volumeLevel
     *            音量
     */
    public static void setVolume(int volumeLevel) {
        if (currentPlayer != null) {
            VolumeControl volumeControl = (VolumeControl) currentPlayer.getControl("VolumeControl");

            if (volumeControl != null) {
                // soundMode times 20 times volumeLevel percent; soundMode 5 with volumeLevel 50
                // gives level 50. volumeLevel is stored only if the player offers a volume
                // control.
                volumeControl.setLevel(((soundMode * 20) * volumeLevel) / 100);
                GameScreen.volumeLevel = volumeLevel;
            }
        }
    }

    /**
     * 绘制触键图标
     * @param graphics - 绘制句柄
     */
    private static void drawHud(Graphics graphics) {
        // The clip is reset to the whole canvas, because midlet.paint may have narrowed it.
        graphics.setClip(0, 0, getCanvasWidth(), getCanvasHeight());

        int canvasW = getCanvasWidth();

        int canvasH = getCanvasHeight();
        int margin = 2;
        int bottomY = canvasH - margin;
        graphics.setFont(font);

        if (leftKeyId != -1) {
            if (leftImage != null) {
                // The top edge is computed so that the image's bottom sits on bottomY, 2 pixels
                // above the screen edge.
                graphics.drawImage(leftImage, margin,
                        bottomY - leftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                int labelX = margin + 1;
                int labelY = bottomY - 1;
                // The label is drawn four times in black, offset by one pixel each way, then once
                // in white on top, giving an outline readable on any background.
                graphics.setColor(0);
                graphics.drawString(leftLabel, labelX - 1, labelY, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftLabel, labelX, labelY - 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftLabel, labelX + 1, labelY, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftLabel, labelX, labelY + 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setColor(0xffffff);
                graphics.drawString(leftLabel, labelX, labelY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if (rightKeyId != -1)
            if (rightImage != null) {
                // The left edge is computed so that the image's right edge sits 2 pixels in from
                // the screen edge.
                graphics.drawImage(rightImage,
                        canvasW - margin - rightImage.getWidth(),
                        bottomY - rightImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            } else {
                int labelX = canvasW - margin;

                int labelY = bottomY - 1;
                graphics.setColor(0);
                // The label ends at the right margin.
                graphics.drawString(rightLabel, labelX - 1, labelY, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightLabel, labelX, labelY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightLabel, labelX + 1, labelY, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightLabel, labelX, labelY + 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.setColor(0xffffff);
                graphics.drawString(rightLabel, labelX, labelY, Graphics.BOTTOM | Graphics.RIGHT);
            }
    }

    @Override
    protected void keyRepeated(int keyCode) {
        // Soft keys -6 and -7 never produce repeat events; other repeats are queued up to five.
        if (keyCode != -6 && keyCode != -7) {
            if (repeatCount < 4)
                repeatQueue[++repeatCount] = keyCode;
            hasRepeated = true;
        }
    }

    /**
     * Mode 0 drops the music player entirely. Any other mode closes it, so resumePlayer sees state
     * 0 (closed) and rebuilds it from playingId at the new volume; if no player exists, nothing
     * starts.
     */
    public static void applySoundMode(int mode) {
        soundMode = mode;
        if (soundMode == 0) {
            releaseMusic();
        } else {
            closePlayer(currentPlayer);
            resumePlayer();
        }
    }

    public static void repaintNow() {
        painting = true;
        // serviceRepaints blocks until paint has run, so painting is true only for this one
        // synchronous paint.
        instance.repaint();
        instance.serviceRepaints();
        painting = false;

    }

    public static void putEntry(int hintId, int textId, Image image, int priority) {
        // Each hint takes four keys in one table, told apart by the top byte: 0 for the text ID,
        // 0x1000000 for the label, 0x2000000 for the image (stored only when not null) and
        // 0x3000000 for the priority. hintId must stay below 0x1000000, or its keys would collide
        // with the tagged ones.
        entries.put(new Integer(hintId | 0), new Integer(textId));
        entries.put(new Integer(0x1000000 | hintId), getText(textId));
        if (image != null)
            entries.put(new Integer(0x2000000 | hintId), image);
        entries.put(new Integer(0x3000000 | hintId), new Integer(priority));
    }

    /**
     * Reads back the priority stored by putEntry.
     */
    public static int getEntryValue(int hintId) {
        // Throws if no entry was put for hintId.
        return ((Integer) entries.get(new Integer(0x3000000 | hintId))).intValue();
    }

    private static int readInt(int offset) {
        // Big-endian: bytes 00 00 01 02 give 258.
        return ((resourceData[offset] & 0xff) << 24)
                | ((resourceData[offset + 1] & 0xff) << 16)
                | ((resourceData[offset + 2] & 0xff) << 8)
                | (resourceData[offset + 3] & 0xff);
    }

    /**
     * 开始播放音乐
     * 
     * @param resId
     *            音乐资源ID
     * @param loops
     *            循环次数 -1：永久循环
     * @param volume
     *            播放音量等级
     * @return 创建好的播放器
     */
    private static Player startPlayer(int resId, int loops, int volume) {
        // Builds, prefetches, sets the loop count and sets the volume to volume times 20, so level
        // 5 gives 100, then starts the player. Any failure is swallowed: a failed build returns
        // null, and a later failure returns the player in whatever state it reached.
        Player player = null;

        try {
            player = createPlayer(resId);

            // Prefetching at any other state loads the media before start.
            if (player.getState() != Player.PREFETCHED)// 如果当前不处于预读取状态
                player.prefetch();// 预读取多媒体资源文件
            player.setLoopCount(loops);
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");

            if (volumeControl != null) {
                volumeControl.setLevel(volume * 20);
            }

            player.start();
        } catch (Exception _ex) {

        }
        return player;
    }

    /**
     * Drains presses, then releases, then repeats, each in arrival order.
     */
    public static void dispatchInput() {
        int keyCode;
        int index;
        if (hasPressed) {
            for (index = 0; index <= pressCount; index++) {
                // Every queued press unmutes sound again, undoing flushPendingKeys(0).
                flushPendingKeys(3);
                keyCode = pressQueue[index];
                // The left soft key (-6) and right soft key (-7) are sent as the shown hint's ID
                // with type 3, and are ignored when that slot is empty; all other keys go out as
                // type 0.
                if (keyCode != -6) {
                    if (keyCode != -7)
                        midlet.handleKeyEvent(keyCode, 0);
                    else if (rightKeyId != -1)
                        midlet.handleKeyEvent(rightKeyId, 3);
                } else if (leftKeyId != -1)
                    midlet.handleKeyEvent(leftKeyId, 3);
            }

            hasPressed = false;
            pressCount = -1;
        }

        if (hasReleased) {
            for (index = 0; index <= releaseCount; index++) {
                keyCode = releaseQueue[index];
                // Removes the key from the held list again in the same way as keyReleased;
                // soft-key releases are not forwarded.
                int removed = 0;
                for (int held = 0; held <= pendingKeyCount; held++) {
                    if (pendingKeys[held] == keyCode)
                        removed++;
                    else
                        pendingKeys[held - removed] = pendingKeys[held];
                }

                pendingKeyCount -= removed;
                if (keyCode != -6 && keyCode != -7)
                    midlet.handleKeyEvent(keyCode, 1);
            }

            hasReleased = false;
            releaseCount = -1;
        }
        if (hasRepeated) {
            for (index = 0; index <= repeatCount; index++) {
                keyCode = repeatQueue[index];
                midlet.handleKeyEvent(keyCode, 2);
            }

            hasRepeated = false;
            repeatCount = -1;
            return;
        }

    }

    /**
     * @return 音量等级，0表示关闭声音
     */
    public static int getSoundMode() {
        return soundMode;
    }

    /**
     * @param hintType
     *            0=根据优先级自动选择左右位置 1=显示在左侧 其他=显示在右侧
     */
    public static void showHint(int hintId, int hintType) {
        // The priority lookup unboxes its value, so a hintId never given to putEntry throws here.
        String label = (String) entries.get(new Integer(0x1000000 | hintId));
        Image image = (Image) entries.get(new Integer(0x2000000 | hintId));

        int pri = (Integer) entries.get(new Integer(0x3000000 | hintId));
        int displacedId = -1;
        boolean isLeft = true;

        if (hintType == 0) {
            // In automatic mode, priorities 0 and 1 aim for the left slot and all others for the
            // right. A right-side hint with priority 5 displaces a shown right hint of priority 3;
            // with priority 2 it falls back to the left slot and overwrites whatever is there.
            if (pri != 0 && pri != 1) {
                if (rightKeyId == -1) {
                    isLeft = false;
                } else if (pri > rightPriority) {
                    displacedId = rightKeyId;
                    isLeft = false;
                }
            } else {
                // Left-side candidate: it takes an empty left slot, displaces a left hint with a
                // higher priority value, and otherwise goes to the right slot without checking
                // whether that slot is taken.
                if (leftKeyId == -1)// 左键没有占用
                {
                } else if (pri < leftPriority) {
                    displacedId = leftKeyId;
                } else {
                    isLeft = false;
                }
            }
            if (displacedId != -1) {
                // clearHud empties both slots, so afterwards only the displaced hint, re-shown on
                // the opposite side by a forced type 3 or 1 call, and the new hint remain.
                clearHud();
                if (isLeft) {
                    showHint(displacedId, 3);
                } else {
                    showHint(displacedId, 1);
                }
            }
        } else if (hintType != 1) {
            isLeft = false;
        }
        if (isLeft) {
            leftKeyId = hintId;
            leftImage = image;
            leftLabel = label;
            leftPriority = pri;
        } else {
            rightKeyId = hintId;
            rightImage = image;
            rightLabel = label;
            rightPriority = pri;
        }
    }

    private static Player createPlayer(int resId) {
        try {
            // The MIME type comes from getType, and the canvas is registered as listener; any
            // failure returns null.
            ByteArrayInputStream stream = new ByteArrayInputStream(loadResource(resId));
            Player player = Manager.createPlayer(stream, mimeTypes[getType(resId)]);
            player.addPlayerListener(instance);
            return player;
        } catch (Exception _ex) {

        }
        return null;
    }

    public static int getLineHeight() {
        return lineHeight;
    }

    public static void setChannelVolume(int channel, int volume) {
        if (currentPlayer != null && midiControl != null) {
            midiControl.setChannelVolume(channel, volume);
            // Recorded so applyRestore can reapply it to a later player; channel must be 0 to 15
            // once channelVolumes has been allocated.
            channelVolumes[channel] = volume;
        }
    }

    public static String getAppString(int slot) {
        // Slots are one-based, matching the resource "p" and the DCHOC-n properties.
        return appStrings[slot - 1];
    }

    public static String getText(int textId) {
        // A few IDs are answered by built-in strings before any file is read; -1 gives null and -2
        // an empty string.
        if (textId == 18) {
            return "\\n游戏名称：\\n极品MM淘金热\\n\\n发行商：\\n示例发行公司\\n\\n提供商：\\n示例游戏工作室\\n\\n客服电话：\\n000-00000000\\n\\n客服信箱：\\n help@publisher.example\\n\\n公司网站：\\n www.publisher.example";
        }
        if (textId == 90)
            return "8．坚硬的岩石";
        if (textId == 100) {
            return "未完成挖掘:";
        }
        if (textId == -2) {
            return "";
        }
        if (textId == 73)
            return "黄金矿脉:\\n游戏中有七条大型黄金矿脉，每条都蕴藏着数目不等的大金矿，最小的矿脉只有1块金矿，最大的有15个。\\n\\n黄金矿脉损害的原因:\\n如果爆破矿道时炸到了其中蕴藏的金矿，这条矿脉可能就会被毁坏或者减少其中的金矿数量。 \\n\\n潘多拉的魔盒:\\n在某些关卡中，你可能会发现潘多拉的魔盒。潘多拉魔盒可以通过不同的途径来诅咒或是给你带来好运。总的来说，被保佑的机会比被诅咒的机会要大，但最终还是要看你的运气了。\\n\\n黄金感应:\\n主角下面出现的感叹号越多，她周围三格的金矿含量就越大。\\n\\n供给箱：\\n在某些关卡中，你可能会发现供给箱。他们扮演着商店的角色，但他们能提供给你的免费道具的数量是有限的。一但你拿光了其中的道具，供给箱就会消失。\\n\\n黄金感应:\\n主角下面出现的感叹号越多，她周围三格的金矿含量就越大。\\n\\n供给箱：\\n在某些关卡中，你可能会发现供给箱。他们扮演着商店的角色，但他们能提供给你的免费道具的数量是有限的。一但你拿光了其中的道具，供给箱就会消失。";
        String s = null;
        if (textId == -1)
            return null;
        if (textId == -2)
            return "";
        if (s == null)
            try {
                // With languageId 2, ID 0x00010003 reads entry 3 of file "l2_1" as one UTF string;
                // any failure leaves the result null.
                int fileNo = textId >>> 16;
                int entry = textId & 0xffff;
                loadResourceFile((new StringBuffer()).append("l").append(languageId).append("_").append(fileNo).toString());
                byte bytes[] = extractEntry(entry);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
                s = in.readUTF();
                in.close();
            }
            catch (Exception _ex) {

            }
        // ID 70 always gets a fixed suffix appended to the loaded text.
        if (textId == 70) {
            s =(new StringBuffer()).append(s).append("主菜单来电，按任意键恢复音乐").toString();
        }

        return s;
    }

    /** 检测状态并开始播放音乐 */
    public static void resumePlayer() {
        if (soundDisabled)
            return;

        if ((soundMode != 0) && (currentPlayer != null)) {
            try {
                // State 0 is Player.CLOSED, so a closed player is rebuilt from playingId; any
                // other state just restarts, continuing a player paused by stopMusic.
                if (currentPlayer.getState() == 0)
                    currentPlayer = startPlayer(playingId, soundLoops, soundMode);
                else
                    currentPlayer.start();
            } catch (Exception _ex) {

            }
        }
    }

    private static void prepareRestore() {
        if (restoreChannels) {
            // All 16 MIDI channels are reset to -1, so applyRestore reapplies none of them until
            // setChannelVolume records new values.
            channelVolumes = new int[16];
            for (int index = 0; index < 16; index++) {
                channelVolumes[index] = -1;
            }
        }

        if (restoreVolume) {
            // 127 differs from 100, so applyRestore calls setVolume(127); with soundMode 5 that
            // asks for level 127, which VolumeControl clamps to 100.
            volumeLevel = 127;
        }

        if (restoreRate)
            playbackRate = 10;
    }

    private static void applyRestore() {
        if (restoreChannels && (midiControl != null)) {
            for (int index = 0; index < channelVolumes.length; index++) {
                if (channelVolumes[index] != -1)
                    setChannelVolume(index, channelVolumes[index]);
            }
        }
        if (restoreVolume && (volumeLevel != 100))
            setVolume(volumeLevel);
        if (restoreRate)
            setRate(playbackRate);
    }

    public static int getMinRate() {
        // Rates are in milli-percent, so 100000 is normal speed; that value is the default when no
        // rate control exists.
        int minRate = 100000;
        if (currentPlayer != null) {
            updateRateControl();
            if (rateControl != null)
                minRate = rateControl.getMinRate();
        }
        return minRate;
    }

    public static void vibrate(int durationMs) {
        // Vibrates only when vibrateEnabled is set, using the midlet's display.
        if (vibrateEnabled)
            Display.getDisplay(midlet).vibrate(durationMs);
    }

    public static void setPlayState(int scene) {
        sceneId = scene;
        if (sceneId == 0)
            releaseSfx();
    }

    public static void writeRecord(String name, byte[] content) {
        GameMidlet.skipNextTick();
        // A locked store is left untouched. Otherwise the store is deleted and recreated with one
        // record, which readRecord finds as record 1; null content only deletes it.
        if (storageLocked)
            return;

        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception _ex) {

        }

        try {
            if (content != null) {
                RecordStore recordStore = RecordStore.openRecordStore(name, true);
                recordStore.addRecord(content, 0, content.length);
                recordStore.closeRecordStore();
            }
        } catch (Exception _ex) {

        }
    }

    public static void setRate(int rate) {
        if (currentPlayer != null) {
            updateRateControl();
            if (rateControl != null) {
                // Maps steps onto milli-percent rates with 10 as normal speed. Steps 1 to 9 run
                // linearly from the minimum rate (at least 10000) up to 100000: with a minimum of
                // 50000, step 5 gives 50000*4/9+50000 = 72222.
                if (rate < 10) {
                    int minRate = getMinRate();
                    minRate = Math.max(minRate, 10000);
                    playbackRate = (100000
                            - minRate)
                            * (rate - 1) / 9 + minRate;
                } else if (rate > 10) {
                    int maxRate = getMaxRate();
                    maxRate = Math.min(maxRate, 1000000);
                    playbackRate = 100000
                            + (maxRate - 100000)
                            * (rate - 10) / 90;
                } else {
                    playbackRate = 100000;
                    ;
                }
                rateControl.setRate(playbackRate);
            }
        }
    }

    public static int getCanvasHeight() {
        return instance.getHeight();
    }

    public static void setFullScreen(boolean fullScreen) {
        // Going full screen shows the canvas and sets skipResume, so the showNotify that follows
        // does not call startApp. Leaving full screen marks the app paused, so hideNotify skips
        // pauseApp.
        instance.setFullScreenMode(fullScreen);
        if (fullScreen) {
            paused = false;
            skipResume = true;
            GameMidlet.showDisplayable(instance);
        } else {
            paused = true;
        }
    }

    @Override
    public void pointerPressed(int x, int y) {
        // Touches below y 290 act as soft keys: the left strip under x 70 sends -6 and the right
        // strip over x 170 sends -7, while the middle is ignored. pointerReleased mirrors this, so
        // the held-key entry gets removed.
        if (y > 290) {
            if (x < 70) {
                keyPressed(-6);
            } else if (x > 170) {
                keyPressed(-7);
            }
        }
    }

    @Override
    public void pointerReleased(int x, int y) {
        if (y > 290) {
            if (x < 70) {
                keyReleased(-6);
            } else if (x > 170) {
                keyReleased(-7);
            }
        }
    }

    /**
     * 按键按下：推广模式下左软键打开推广页面并退出，右软键直接退出；<br>
     * 否则将按键加入按键缓存与按下事件队列，等待{@link #dispatchInput}处理
     * @param keyCode - 执行事件的键值<br>
     */
    protected void keyPressed(int keyCode) {
        // In promo mode the left soft key opens a platform request and both soft keys set the exit
        // flag; every key returns without being queued.
        if (GameConfig.promoEnabled) {
            if (keyCode == -6) {
                System.out.println("left");
                try {
                    String strURL = "http://portal.example/spchannel.do?url=http://games.example/wap/s.do?j=3channel";
                    GameMidlet.instance.platformRequest(strURL);
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
                GameMidlet.getInstance().exiting = true;
            }
            if (keyCode == -7) {
                System.out.println("right");
                GameMidlet.getInstance().exiting = true;
            }

            return;
        } else {
            // The held list grows by one slot when full, so every held key is tracked, while the
            // press queue still stops at five.
            pendingKeyCount++;
            if (pendingKeyCount >= pendingKeys.length) {
                // 不够就增加数组长度
                int[] pend = pendingKeys;
                pendingKeys = new int[pend.length + 1];
                System.arraycopy(pend, 0, pendingKeys, 0, pend.length);
            }
            pendingKeys[pendingKeyCount] = keyCode;
            if (pressCount < 4)
                pressQueue[++pressCount] = keyCode;
            hasPressed = true;
            return;
        }
    }

    /**
     * 读取资源
     * 
     * @param filename
     *            读取的资源文件名
     * @return true，如果读取成功，否则，false
     */
    public static boolean loadResourceFile(String filename) {
        boolean result = false;

        // Only one file is cached; asking for the same name again returns true without reading. A
        // missing file or any storageMode other than 0 returns false and leaves the cache empty.
        if (filename.equals(loadedResource)) {
            result = true;
        } else {
            GameMidlet.skipNextTick();
            loadedResource = null;
            resourceData = null;
            try {
                switch (storageMode) {
                case 0:
                    resourceData = new byte[4];
                    InputStream is = instance.getClass().getResourceAsStream(filename);
                    if (is != null) {
                        is.read(resourceData, 0, 4);
                        // The first four bytes give the total length including themselves. For
                        // example, 00 00 04 00 allocates 1024 bytes and reads the remaining 1020
                        // from offset 4, leaving bytes 0 to 3 zero.
                        int fileLength = readInt(0);
                        int offset = 4;
                        resourceData = new byte[fileLength];
                        while (offset < fileLength) {
                            offset += is.read(resourceData, offset , fileLength - offset);
                        }
                        is.close();
                        loadedResource = filename;
                        result = true;
                    }
                    break;
                }
            } catch (Exception _ex) {

            }
        }

        return result;
    }

    private static byte[] extractEntry(int index) {
        // Entry count sits at offset 4, and from offset 8 there is a table of 4-byte absolute
        // offsets. Each entry ends where the next begins, and the last runs to the end of the
        // file: with count 3, offsets 20, 50, 90 and length 120, entry 1 is 40 bytes and entry 2
        // is 30.
        int fileLength = resourceData.length;
        int numberOfEntries = readInt(4);

        int offset = readInt(8 + index * 4);
        int length;
        if (index == numberOfEntries - 1) {
            length = fileLength - offset;
        } else {
            length = readInt(8 + (index * 4) + 4) - offset;
        }
        byte[] bytes = new byte[length];
        System.arraycopy(resourceData, offset, bytes, 0, length);
        return bytes;
    }

    @Override
    protected void showNotify() {
        // skipResume absorbs exactly one show event, the one triggered by setFullScreen(true).
        if (skipResume)
            skipResume = false;
        else
            try {
                midlet.startApp();
            } catch (Throwable throwable) {

            }
    }

    /**
     * 将MIDP的原生按键值转换为程序里的键值<br>
     * 小键盘的按键值一般是0~9+*+#，保持不变<br>
     * @param keyCode - MIDP的原生按键值代码<br>
     * @return 转换后的键值<br>
     * <br>
     * 如果小键盘的原生按键值与方向键的原生按键值相同，就会出错<br>
     * 反正小键盘是不变的，所以优先检查小键盘的按键值<br>
     * 方向键的游戏操作值使用得是小键盘数字键所表示的意义
     */
    public static int mapKeyCode(int keyCode) {
        // Digits, * and # pass through unchanged. Directions and fire become the digit characters
        // '2', '8', '4', '6' and '5'; other game actions, and codes for which getGameAction
        // throws, give 0.
        if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#')
            return keyCode;
        int gameAction = 0;
        try {
            gameAction = instance.getGameAction(keyCode);
        } catch (Exception _ex) {

        }

        if (gameAction != 0) {
            int trans = 0;
            if (gameAction == FIRE)
                trans = '5';
            else if (gameAction == UP)
                trans = '2';
            else if (gameAction == DOWN)
                trans = '8';
            else if (gameAction == LEFT)
                trans = '4';
            else if (gameAction == RIGHT)
                trans = '6';
            return trans;
        }
        return 0;
    }

    // 播放器状态更新的方法
    public void playerUpdate(Player player, String event, Object eventData) {
    }

    /**
     * 写入数据
     * 
     * @param recordName
     *            保存的文件名
     * @param bytes
     *            写入的数据
     * @param flag
     *            为1时即使存储已锁住也写入
     */
    public static void writeRecordChecked(String recordName, byte[] bytes,
            int flag) {
        // Same delete-then-add write as writeRecord, except that flag 1 writes even while the
        // store is locked.
        GameMidlet.skipNextTick();
        if (storageLocked && flag != 1)
            return;
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception _ex) {

        }

        try {
            if (bytes != null) {
                RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
                recordStore.addRecord(bytes, 0, bytes.length);
                recordStore.closeRecordStore();
            }
        } catch (Exception _ex) {

        }
    }

    public static int getMaxRate() {
        // Defaults to normal speed, 100000, when there is no player or rate control.
        int i = 100000;
        if (currentPlayer != null) {
            updateRateControl();
            if (rateControl != null) {
                i = rateControl.getMaxRate();
            }
        }
        return i;
    }

    /**
     * @return 当前提供商
     */
    public static Actor getProvider() {
        // Built on first request and reused afterwards.
        if (provider == null) {
            provider = new DefaultProvider();
        }
        return provider;
    }

    /**
     * @return 分数窗口
     */
    public static Widget createHandler() {
        // A new instance on every call.
        return new HighScores();
    }

    /**
     * 获取资源的音频类型，用作mimeTypes的下标
     * 
     * @param resId
     *            待检测的资源ID
     * @return 总是0
     */
    private static int getType(int resId) {
        // Returns 0 for every ID, which picks "audio/midi" in mimeTypes.
        int type = 0;

        return type;
    }

}
