/*
 * A mobile TV-listings application that starts by running the splash screen's loader thread and
 * blocking until it finishes, then opens either the program screen or the settings form. Saved
 * settings are read from the record store into three raw strings and parsed by populateForms into
 * the static arrays settingValues, enabledFlags and ChannelCanvas.lastDates. Those arrays are
 * shared with the canvas classes and written back on save or exit. initCommands must run before
 * populateForms, because it builds the forms and sets channelCount and the decoder. All user
 * commands arrive in commandAction, which switches screens through the display.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet for a channel-listing app. Settings live in the "setings" record store as three
 * pipe-joined records: slot 1 holds settingValues, slot 2 the per-channel enabled flags, slot 3
 * ChannelCanvas.lastDates.
 */
public class TVControl extends MIDlet implements CommandListener, ItemStateListener {

    /**
     * Record numbers inside the settings store, widened to int when passed to saveSlot and
     * readSlot.
     */
    private final short slotOne = 1;
    private final short slotTwo = 2;
    private final short slotThree = 3;
    private Display display;
    private ResourceDecoder decoder;
    private Form settingsForm;
    private ChoiceGroup channelGroup;
    private ChoiceGroup loadGroup;
    private TextField gmtField;
    private Form timeForm;
    private DataFetcher settingsStore;
    private ChannelCanvas loadScreen;
    private ProgramCanvas programScreen;
    private InfoCanvas infoScreen;
    private TimeClock gmtClock;
    /**
     * Raw pipe-joined texts from the three slots; null means the slot gave nothing back, and
     * populateForms then uses defaults.
     */
    private String valuesData;
    private String flagsData;
    private String datesData;
    /**
     * Five fields by position: 0 the selected channel number, 1 the end-of-load sound flag, 2 the
     * GMT offset text, 3 the loaded flag, 4 the running savedCount total.
     */
    static String[] settingValues = new String[5];
    /**
     * One "1" or "0" per channel, in the same order as UiStrings.channelNames.
     */
    static String[] enabledFlags = new String[1];
    private int channelCount;
    Command exitCommand;
    Command loadCommand;
    Command settingsCommand;
    Command backCommand;
    Command saveCommand;
    Command timeCommand;
    Command aboutCommand;

    public TVControl() {
        display = Display.getDisplay(this);
    }

    /**
     * join makes startApp wait on the UI thread until the loader thread ends; an interrupt is
     * swallowed and startup continues.
     */
    public void startApp() {
        int numColors = display.numColors();
        SplashCanvas splash = new SplashCanvas(this);
        splash.start(numColors);
        display.setCurrent(splash);
        splash.loaderThread.start();
        try {
            splash.loaderThread.join();
        } catch (InterruptedException ex) {
        }
        splash = null;
        showStartScreen();
    }

    public void initCommands() {
        exitCommand = new Command(UiStrings.exitLabel, Command.EXIT, 6);
        loadCommand = new Command(UiStrings.loadLabel, Command.OK, 1);
        settingsCommand = new Command(UiStrings.settingsLabel, Command.SCREEN, 2);
        backCommand = new Command(UiStrings.backLabel, Command.BACK, 4);
        saveCommand = new Command(UiStrings.saveLabel, Command.OK, 1);
        aboutCommand = new Command(UiStrings.aboutLabel, Command.HELP, 5);
        timeCommand = new Command(UiStrings.timeLabel, Command.HELP, 5);

        // The decoder must exist before readResource is first called below, since readResource
        // decodes every file through it.
        decoder = new ResourceDecoder();
        gmtClock = new TimeClock();

        //форма с доступными каналами
        loadScreen = new ChannelCanvas(this);

        //информационный экран
        infoScreen = new InfoCanvas(this);
        infoScreen.addCommand(backCommand);
        infoScreen.addCommand(exitCommand);
        infoScreen.setCommandListener(this);

        //форма для списка каналов
        programScreen = new ProgramCanvas(this);
        programScreen.addCommand(exitCommand);
        programScreen.addCommand(loadCommand);
        programScreen.addCommand(settingsCommand);
        programScreen.addCommand(aboutCommand);
        programScreen.setCommandListener(this);

        // форма установки часового пояса
        timeForm = new Form(UiStrings.timeLabel);
        timeForm.addCommand(backCommand);
        timeForm.setCommandListener(this);
        timeForm.setItemStateListener(this);

        // форма настроек с флажками выбора каналов
        settingsForm = new Form(UiStrings.settingsLabel);
        settingsForm.addCommand(saveCommand);
        settingsForm.addCommand(loadCommand);
        settingsForm.addCommand(timeCommand);
        settingsForm.addCommand(aboutCommand);
        settingsForm.addCommand(exitCommand);
        settingsForm.setCommandListener(this);

        //названия каналов из файла ch_n.ini
        String channelNamesText = readResource("ch_n.ini");
        // The count is the number of pipes plus one, so "A|B|C" gives 3 channels. channelCount
        // sizes enabledFlags and lastDates in populateForms.
        channelCount = DrawUtil.countPipes(channelNamesText) + 1;
        UiStrings.channelNames = DrawUtil.splitPipes(channelNamesText);
        channelNamesText = null;

        //идентификаторы каналов из файла ch_id.ini
        String channelIdsText = readResource("ch_id.ini");
        UiStrings.channelIds = DrawUtil.splitPipes(channelIdsText);
        channelIdsText = null;
    }

    /**
     * Each readSlot opens and closes the store on its own, so the three reads are independent.
     */
    public void loadSettings() {
        valuesData = readSlot("setings", slotOne);
        flagsData = readSlot("setings", slotTwo);
        datesData = readSlot("setings", slotThree);
    }

    public void populateForms() {
        if (valuesData == null) {
            settingValues[0] = "100";
            settingValues[1] = "0";
            settingValues[2] = "+0000";
            settingValues[3] = "1";
            settingValues[4] = "0";
        } else {
            // An older record with four fields (three pipes) gets "|0" appended, so index 4 exists
            // and savedCount starts at 0.
            if (DrawUtil.countPipes(valuesData) < 4) {
                valuesData += "|0";
            }
            settingValues = DrawUtil.splitPipes(valuesData);
            // parseInt throws NumberFormatException if the stored channel field is not numeric.
            ProgramCanvas.selectedChannel = Integer.parseInt(settingValues[0]);
        }

        // When saved flags exist, the split result replaces this array, so its length follows the
        // stored record, not channelCount.
        enabledFlags = new String[channelCount];
        if (flagsData == null) {
            for (int flagIndex = 0; flagIndex < enabledFlags.length; flagIndex++) {
                enabledFlags[flagIndex] = "0";
            }
        } else {
            enabledFlags = DrawUtil.splitPipes(flagsData);
        }

        ChannelCanvas.lastDates = new String[channelCount];
        if (datesData == null) {
            for (int i = 0; i < ChannelCanvas.lastDates.length; i++) {
                ChannelCanvas.lastDates[i] = "0000-00-00";
            }
        } else {
            ChannelCanvas.lastDates = DrawUtil.splitPipes(datesData);
        }

        channelGroup = new ChoiceGroup(UiStrings.channelLabel, Choice.MULTIPLE);
        // enabledFlags must have at least as many entries as channelNames, because each name reads
        // its flag at the same index.
        for (int j = 0; j < UiStrings.channelNames.length; j++) {
            channelGroup.append(UiStrings.channelNames[j], null);
            if (Integer.parseInt(enabledFlags[j]) == 1) {
                channelGroup.setSelectedIndex(j, true);
            }
        }

        // Флажок звука в конце загрузки
        loadGroup = new ChoiceGroup(UiStrings.loadingLabel, Choice.MULTIPLE);
        loadGroup.append(UiStrings.soundAtEndLabel, null);
        if (Integer.parseInt(settingValues[1]) == 1) {
            loadGroup.setSelectedIndex(0, true);
        }

        settingsForm.append(channelGroup);
        settingsForm.append(loadGroup);
        // The empty string on each form is a status line; on timeForm it sits at index 1, which
        // updateGmtTime deletes and re-appends each time.
        settingsForm.append("");
        gmtField = new TextField("", "", 5, TextField.ANY);
        timeForm.append(gmtField);
        timeForm.append("");
        gmtField.setString(settingValues[2]);
        // Parses the saved offset at once, so TimeClock.timeDiff is set before any screen shows
        // times.
        updateGmtTime();

        if (settingValues[3].equals("1")) {
            ChannelCanvas.loaded = true;
        } else {
            ChannelCanvas.loaded = false;
        }
        ChannelCanvas.savedCount = Integer.parseInt(settingValues[4]);
    }

    public void showStartScreen() {
        // A channel number above the count opens settings. The default "100" does this whenever
        // fewer than 100 channels are listed.
        if (Integer.parseInt(settingValues[0]) > channelCount) {
            showSettings();
        } else {
            showProgram();
        }
    }

    void showProgram() {
        programScreen.load(settingValues[0], enabledFlags);
    }

    public void showSettings() {
        DrawUtil.needsLayout = true;
        display.setCurrent(settingsForm);
    }

    // Разбор смещения вида +HHMM / -HHMM и вывод текущего времени
    private void updateGmtTime() {
        String gmtText = gmtField.getString();
        // Only exactly five characters are parsed. Checked by byte: sign '+' (43) or '-' (45),
        // hour digits 0–2 then 0–9, minute digits 0–5 then 0–9.
        if (gmtText.length() == 5) {
            byte[] gmtBytes = gmtText.getBytes();
            if (((gmtBytes[0] == 43) | (gmtBytes[0] == 45))
                    & (gmtBytes[1] > 47) & (gmtBytes[1] < 51)
                    & (gmtBytes[2] > 47) & (gmtBytes[2] < 58)
                    & (gmtBytes[3] > 47) & (gmtBytes[3] < 54)
                    & (gmtBytes[4] > 47) & (gmtBytes[4] < 58)) {
                // Example: "+0330" gives hours 3 and minutes 30, so offsetSeconds = (3*60+30)*60 =
                // 12600; "-0500" gives -18000.
                long hoursPart = (gmtBytes[1] - 48) * 10 + gmtBytes[2] - 48;
                long minutesPart = (gmtBytes[3] - 48) * 10 + gmtBytes[4] - 48;
                long offsetSeconds = (hoursPart * 60 + minutesPart) * 60;
                if (gmtBytes[0] == 45) {
                    offsetSeconds = -1 * offsetSeconds;
                }
                TimeClock.timeDiff = offsetSeconds;
                gmtClock.updateTime(0);
                // Index 1 is the status line appended in populateForms, so this replaces the
                // previous time or error text.
                timeForm.delete(1);
                String timeString = gmtClock.getTime() + " "
                        + gmtClock.getTime(TimeClock.DATE, TimeClock.MONTH, TimeClock.YEAR, '.');
                timeForm.append(timeString);
            } else {
                timeForm.delete(1);
                timeForm.append(UiStrings.notGmtMessage);
            }
        } else {
            timeForm.delete(1);
            timeForm.append(UiStrings.notGmtMessage);
        }
    }

    /**
     * Only edits to the GMT field are handled; the re-parse runs on every change, so the form
     * updates while typing.
     */
    public void itemStateChanged(Item changedItem) {
        if (changedItem == gmtField) {
            updateGmtTime();
        }
    }

    public void showInfo(String message, boolean isError) {
        infoScreen.setMessage(message, isError);
        display.setCurrent(infoScreen);
    }

    /**
     * The channel number is taken from the list position scrollOffset + selectedIndex, unless
     * ProgramCanvas.notLoad is set or the sum is 0; otherwise the old value stays.
     */
    public void readSettingsFromUi() {
        if (!ProgramCanvas.notLoad
                & DrawUtil.scrollOffset + DrawUtil.selectedIndex != 0) {
            settingValues[0] = String.valueOf(
                    DrawUtil.scrollOffset + DrawUtil.selectedIndex);
        }
        settingValues[1] = loadGroup.isSelected(0) ? "1" : "0";
        settingValues[2] = gmtField.getString();
        settingValues[3] = ChannelCanvas.loaded ? "1" : "0";
        // Field 4 stores savedCount plus the current totalBytes; savedCount itself is not changed
        // here.
        settingValues[4] = String.valueOf(
                ChannelCanvas.savedCount + ChannelCanvas.totalBytes);
        for (int selectionIndex = 0;
                selectionIndex < UiStrings.channelNames.length; selectionIndex++) {
            enabledFlags[selectionIndex] = channelGroup.isSelected(selectionIndex)
                    ? "1" : "0";
        }
    }

    /**
     * One store is opened for all three writes and closed after the last one.
     */
    public void saveSettings() {
        settingsStore = new DataFetcher("setings");
        saveSlot(DrawUtil.joinStrings(settingValues, '|'), slotOne);
        saveSlot(DrawUtil.joinStrings(enabledFlags, '|'), slotTwo);
        saveSlot(DrawUtil.joinStrings(ChannelCanvas.lastDates, '|'), slotThree);
        settingsStore.close();
    }

    /**
     * A failed write is only printed to the console; the caller is not told.
     */
    public void saveSlot(String data, int slot) {
        if (!settingsStore.writeRecord(slot, data)) {
            System.out.println("Косяк");
        }
    }

    /**
     * Replaces the settingsStore field with a new store for this read and closes it before
     * returning.
     */
    public String readSlot(String recordStore, int slot) {
        String result = null;
        settingsStore = new DataFetcher(recordStore);
        result = settingsStore.readRecord(slot);
        settingsStore.close();
        return result;
    }

    /**
     * Returns the 1-based position of the first checked channel: if only index 1 is checked, the
     * result is 2. With none checked it returns channelNames.length + 1.
     */
    public int firstSelectedIndex() {
        int index = 0;
        while ((index < UiStrings.channelNames.length)
                && (!channelGroup.isSelected(index))) {
            index++;
        }
        return index + 1;
    }

    /**
     * Setting the channel to "1" makes showStartScreen open the program screen, since channelCount
     * is always at least 1.
     */
    public void onLoaded() {
        if (Integer.parseInt(settingValues[1]) == 1) { // звук по окончании загрузки
            AlertType.INFO.playSound(display);
        }
        ProgramCanvas.first = true;
        settingValues[0] = "1";
        showStartScreen();
    }

    public void onError(Throwable error) {
    }

    // Обработчик команд
    public void commandAction(Command command, Displayable displayable) {
        // Any exception from a handler is printed and swallowed, so the current screen stays
        // shown.
        try {
            if (command == exitCommand) {
                exitApp();
            } else if (command == loadCommand) {
                showLoadScreen();
            } else if (command == settingsCommand) {
                showSettings();
            } else if (command == backCommand) {
                onBack();
            } else if (command == saveCommand) {
                // UI state is read into the arrays first, because saveSettings writes only what
                // the arrays hold.
                readSettingsFromUi();
                saveSettings();
                display.setCurrent(programScreen);
            } else if (command == aboutCommand) {
                showInfo(null, false);
            } else if (command == timeCommand) {
                display.setCurrent(timeForm);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts every checked channel, although the result is only tested for being nonzero.
     */
    public boolean hasSelection() {
        int count = 0;
        for (int i = 0; i < UiStrings.channelNames.length; i++) {
            if (channelGroup.isSelected(i)) {
                count++;
            }
        }
        return count > 0;
    }

    /**
     * Does nothing when no channel is checked. The UI state is stored first, so the arrays match
     * what the load uses.
     */
    public void showLoadScreen() {
        if (hasSelection()) {
            readSettingsFromUi();
            Vector selectedIndexes = new Vector();
            Vector selectedIds = new Vector();
            Vector selectedDates = new Vector();
            for (int index = 0; index < UiStrings.channelNames.length; index++) {
                if (channelGroup.isSelected(index)) {
                    selectedIds.addElement(UiStrings.channelIds[index]);
                    // Indexes, IDs and dates are taken at the same index, so the three vectors
                    // stay parallel.
                    selectedIndexes.addElement(String.valueOf(index));
                    selectedDates.addElement(ChannelCanvas.lastDates[index]);
                }
            }
            loadScreen.setChannels(selectedIndexes, selectedIds, selectedDates, 75);
            display.setCurrent(loadScreen);
        }
    }

    public void onBack() {
        // With ProgramCanvas.notLoad set, Back leaves the info or time screen for settings rather
        // than the program screen.
        if (ProgramCanvas.notLoad) {
            showSettings();
        } else {
            display.setCurrent(programScreen);
        }
    }

    public void exitApp() {
        // The lock on this keeps the read and the save together against other code that
        // synchronizes on this MIDlet.
        synchronized (this) {
            readSettingsFromUi();
            saveSettings();
        }
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * If the resource is missing, getResourceAsStream returns null, and the read throws and is
     * caught. Only bytes read before a failure are decoded, so a missing file decodes an empty
     * array.
     */
    public String readResource(String resourcePath) {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            InputStream input = this.getClass().getResourceAsStream(
                    "/res/" + resourcePath);
            // Reads 1024-byte chunks to the end of the stream. Any failure goes to onError, which
            // ignores it, and the bytes collected so far are decoded.
            int length;
            // The loop stops when read returns 0 or -1.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            output.close();
            input.close();
            input = null;
        } catch (Exception ex) {
            onError(ex);
        }
        return decoder.decode(output.toByteArray());
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void showMain() {
        display.setCurrent(programScreen);
    }
}
