/*
 * Shows a scrollable metro map on a phone screen, lets the user pick a start and end station from
 * the map or from lists, and finds and draws a route between them. The constructor loads images,
 * the map file and the travel-time tables, then builds the commands and lists. Commands from the
 * canvas and its three lists are handed to a worker thread, and run dispatches them by source and
 * command. The field mode (0 browse, 1 choose a station, 2 show a route) decides which commands
 * are offered and what the keys do. computeRoute rebuilds travelTimes for the current time of day,
 * runs a shortest-path search and fills route, which paint, drawRoute and the text builders then
 * read.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Acts as the command listener for itself and for lineList, stationList and routeMenu, and as the
 * Runnable that a worker thread runs for each accepted command.
 */
public class MetroCanvas extends Canvas implements CommandListener, Runnable {
    public JMNApp app;

    /**
     * The command and its source, handed from commandAction or runCommand to run; both are written
     * only under the lock while worker is null.
     */
    private Command pendingCommand;
    private Displayable pendingDisplayable;
    /**
     * Non-null from the moment a command is accepted until run finishes, so at most one worker
     * thread exists at a time.
     */
    private Thread worker;

    public TextRenderer settingsForm;
    public InfoCanvas infoCanvas;
    public AlertDialog alertDialog;

    /**
     * mode is 0 while browsing, 1 while choosing a station and 2 while a route is shown; stage 1
     * makes a choice set startStation and stage 2 sets endStation.
     */
    public byte mode = 0;
    public byte stage = 0;

    /**
     * -1 means the station has not been chosen yet; paint draws a marker only for values other
     * than -1.
     */
    public int startStation = -1;
    public int endStation = -1;

    public Image metroIcon;

    /**
     * Defaults only; the constructor replaces them with getWidth and getHeight.
     */
    public int screenWidth = 128;
    public int screenHeight = 128;

    /**
     * The line that the '7', '9', '*' and '#' keys step through; selectStation keeps it equal to
     * the line of the selected station.
     */
    public int lineIndex = 0;
    public int selectedStation = 0;

    public Command cmdSelect;
    public Command cmdReturn;
    public Command cmdBack;
    public Command cmdShowOnMap;
    public Command cmdChoose;
    public Command cmdLines;
    public Command cmdRoute;
    public Command cmdExit;
    public Command cmdSearch;
    public Command cmdRouteDetails;
    public Command cmdStationInfo;
    public Command cmdHelp;
    public Command cmdAbout;

    public boolean drawEnabled = true;
    public boolean routeActive = false;
    public boolean routeVisible = false;
    /**
     * True while travelTimes holds no +5000 transfer penalty; applyTransferPenalty and
     * removeTransferPenalty flip it so that neither one is applied twice in a row.
     */
    public boolean penaltyPending = true;

    public byte keyLayout = 0;

    public String message;
    public boolean showMessage = false;
    public byte menuState = 0;

    public List lineList;
    public List stationList;
    public List routeMenu;

    public int lastLineIndex = -1;
    public int selectedX = 0;
    public int selectedY = 0;

    /**
     * One slot for each of 32 character codes, holding the first position in sortedStations whose
     * name starts with that code; filled by buildLetterIndex.
     */
    public short[] letterIndex = new short[32];

    public String labelText;
    /**
     * These counts size the arrays below, and loadData reads exactly that many line, station and
     * transfer records, so they must match the data files.
     */
    public int stationCount = 176;
    public int lineCount = 13;
    public int unusedCounter = 0;
    public int transferSpriteCount = 26;
    /**
     * Marks "no direct link" in travelTimes; the search in computeRoute only takes stations whose
     * distance is strictly below it.
     */
    public short infiniteTime = 30000;

    /**
     * Bounding box of all station coordinates, padded by 20 after loading; paint and keyPressed
     * keep the view inside it.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    /**
     * Parallel arrays indexed by global station number, which loadData assigns line by line in
     * file order, so each line's stations are contiguous.
     */
    public String[] stationNames = new String[stationCount];
    public byte[] stationFlags = new byte[stationCount];
    public short[] stationX = new short[stationCount];
    public short[] stationY = new short[stationCount];
    public short[] stationPrevX = new short[stationCount];
    public short[] stationPrevY = new short[stationCount];
    /**
     * Maps a row of the stationList on screen to its global station number, rebuilt by
     * showLineStations.
     */
    public short[] lineStationIndex = new short[stationCount];
    /**
     * Station numbers in the order the file gives them, used for the all-stations list and for
     * buildLetterIndex.
     */
    public short[] sortedStations = new short[stationCount];

    public boolean mapLoaded = false;
    /**
     * One record per line, holding its polyline, colour, name, first station, station count and
     * last selected index.
     */
    public GlyphRecord[] lines = new GlyphRecord[lineCount];

    /**
     * Indexed by line number and passed to each line's record in loadData.
     */
    public int[] lineColors = new int[] {
        0xfe1711,
        0x006F00,
        0x314dc5,
        0x1a8eb3,
        0x64410b,
        0xff9b2f,
        0xad1486,
        0xffd90f,
        0x9c9c9a,
        0x82de4b,
        0x1a8eb3,
        0xd5fbf0,
        0xcbf3ff
    };

    /**
     * Map coordinates of the 23 number labels that paint draws; labelYs holds the matching y
     * values.
     */
    public int[] labelXs = new int[] {
        0xad, 0x3d, 0x62, 0x9e, 0xbb, 0x34, 0x36, 0x5a,
        0xae, 0x45, 0x97, 0x69, 0x4e, 0xc9, 0xc9, 0x96,
        0x70, 0x8d, 0xba, 0xbc, 0x91, 0x82, 0x89
    };
    public int[] labelYs = new int[] {
        0x42, 0x10a, 0x39, 0x124, 0x59, 0xa2, 0x5c, 0xb0,
        0x88, 0xc0, 0x36, 0x124, 0x42, 0xff, 0x78, 0xc5,
        0x36, 0x11e, 0x10e, 0x9d, 0xfd, 0x51, 0x138
    };

    /**
     * Scratch endpoints of the two offset lines that drawSegment draws beside a diagonal segment.
     */
    public int thickX0;
    public int thickY0;
    public int thickX1;
    public int thickY1;
    public int thickX2;
    public int thickY2;
    public int thickX3;
    public int thickY3;

    /**
     * Map coordinate shown at the screen's top-left corner; every drawing call subtracts it from
     * map coordinates.
     */
    public int viewLeft = 0;
    public int viewTop = 0;

    /**
     * Per transfer sprite: its map position, the offset of its picture inside metroIcon, and its
     * clip width and height.
     */
    public short[] transferX = new short[transferSpriteCount];
    public short[] transferY = new short[transferSpriteCount];

    public byte[] transferOffsetX = new byte[transferSpriteCount];
    public byte[] transferOffsetY = new byte[transferSpriteCount];
    public byte[] transferWidth = new byte[transferSpriteCount];
    public byte[] transferHeight = new byte[transferSpriteCount];

    public Image[] lineIcons;
    /**
     * Each row lists the stations that share one transfer; used by the '0' key and by the transfer
     * penalty.
     */
    public short[][] transferGroups;

    public byte spareFlag = 0;
    public byte spareMode = 0;

    /**
     * Each graph file holds graphSize bytes, read as 414 records of 4 bytes each.
     */
    public int graphSize = 1656;
    /**
     * Chosen by updateTravelTimes for the current time window; blendGraph is read only while
     * blending is true.
     */
    public byte[] currentGraph;
    public byte[] blendGraph;
    public boolean blending = false;

    public byte[] peakGraph = new byte[graphSize];
    public byte[] offPeakGraph = new byte[graphSize];
    public byte[] nightGraph = new byte[graphSize];

    public int stationInfoSize = 12878;
    public byte[] stationInfo = new byte[stationInfoSize];
    /**
     * travelTimes[from][to] is the time of a direct hop, which buildTimeText formats as seconds;
     * entries without a link hold infiniteTime.
     */
    public short[][] travelTimes = new short[stationCount][stationCount];
    /**
     * lineOffsets[s] is where station s's path points start in segmentX/segmentY; the extra last
     * slot marks the end of the final station's points.
     */
    public short[] lineOffsets = new short[stationCount + 1];
    public short[] segmentX = new short[stationCount * 3];
    public short[] segmentY = new short[stationCount * 3];
    /**
     * Station numbers from start to end, built by computeRoute and walked by drawRoute, the text
     * builders and the '7'/'9' keys in mode 2.
     */
    public short[] route;
    public int routeIndex = 0;

    public Timer tickTimer;
    public BlinkTask tickTask;

    public String routeDetails;
    public String timeText;
    public String routeText;

    /**
     * Set for the current time window by updateTravelTimes and added for each transfer by
     * buildTimeText.
     */
    public int transferPenalty = 0;
    public int transferTotal = 0;
    public Date currentTime;

    /**
     * nightMode makes updateTravelTimes use the peak graph with a penalty of at least 40 and makes
     * buildTimeText take 12 off per hop; preferFastest skips the transfer penalty in computeRoute.
     */
    public boolean nightMode;
    public boolean preferFastest;

    /**
     * Order matters here: the line icons and lineList must exist before loadData appends to the
     * list, and the station data must be loaded before centerOnSelected reads the coordinates of
     * station 0.
     */
    public MetroCanvas(JMNApp app) {
        lineIcons = new Image[lineCount];
        transferGroups = new short[transferSpriteCount][];

        this.app = app;
        // Settings are loaded first, before anything else that may depend on them.
        settingsForm = new TextRenderer(app, this);
        settingsForm.loadSettings();
        app.splashCanvas.addProgress((byte) 20);

        alertDialog = new AlertDialog(app, this, "", "", AlertDialog.RETURN_ALERT);
        infoCanvas = new InfoCanvas(app, this);

        // The priorities set the order in the command menu; cmdRouteDetails and cmdStationInfo
        // share label 33 but are separate objects, so run can tell them apart by identity.
        cmdSelect = new Command(app.stringTable.strings[0], Command.SCREEN, 1);
        cmdBack = new Command(app.stringTable.strings[1], Command.CANCEL, 15);
        cmdReturn = new Command(app.stringTable.strings[48], Command.CANCEL, 16);
        cmdShowOnMap = new Command(app.stringTable.strings[2], Command.SCREEN, 2);
        cmdChoose = new Command(app.stringTable.strings[3], Command.SCREEN, 3);
        cmdRoute = new Command(app.stringTable.strings[5], Command.SCREEN, 4);
        cmdLines = new Command(app.stringTable.strings[4], Command.SCREEN, 5);
        cmdSearch = new Command(app.stringTable.strings[22], Command.SCREEN, 6);
        cmdRouteDetails = new Command(app.stringTable.strings[33], Command.SCREEN, 7);
        cmdStationInfo = new Command(app.stringTable.strings[33], Command.SCREEN, 8);
        cmdHelp = new Command(app.stringTable.strings[35], Command.SCREEN, 9);
        cmdAbout = new Command(app.stringTable.strings[36], Command.SCREEN, 10);
        cmdExit = new Command(app.stringTable.strings[49], Command.EXIT, 17);

        setCommandListener(this);
        addCommand(cmdRoute);
        addCommand(cmdLines);
        addCommand(cmdSearch);
        addCommand(cmdStationInfo);
        addCommand(cmdHelp);
        addCommand(cmdAbout);
        addCommand(cmdExit);

        screenWidth = getWidth();
        screenHeight = getHeight();

        // The BlinkTask first runs 700 ms after construction and then again every 700 ms.
        tickTask = new BlinkTask(this);
        tickTimer = new Timer();
        tickTimer.schedule(tickTask, 700L, 700L);

        app.splashCanvas.addProgress((byte) 20);
        // A failed image load is ignored, which leaves metroIcon or later lineIcons entries null.
        try {
            metroIcon = Image.createImage("/metro_ico.png");
            for(int iconIndex = 0; iconIndex < lineCount; iconIndex++) {
                lineIcons[iconIndex] = Image.createImage("/m" + (iconIndex + 1) + ".png");
            }
        }
        catch(IOException ex) { }

        // lineList gets one row per line from loadData, then one extra row (label 14) that means
        // "all stations".
        lineList = new List(app.stringTable.strings[7], List.IMPLICIT);
        lineList.setCommandListener(this);
        lineList.addCommand(cmdSelect);
        lineList.addCommand(cmdReturn);

        // routeMenu starts with rows 0 and 1; run appends rows 2 and 3 once both stations are
        // chosen, and computeRoute appends row 4.
        routeMenu = new List(app.stringTable.strings[8], List.IMPLICIT);
        routeMenu.append(app.stringTable.strings[9], null);
        routeMenu.append(app.stringTable.strings[10], null);
        routeMenu.setCommandListener(this);
        routeMenu.addCommand(cmdSelect);
        routeMenu.addCommand(cmdReturn);

        loadData();
        app.splashCanvas.addProgress((byte) 20);
        centerOnSelected();
        repaint();
    }

    /**
     * Handles the command on a new thread so the UI callback returns at once; a command that
     * arrives while a worker is still running is dropped.
     */
    public void commandAction(Command command, Displayable displayable) {
        synchronized(this) {
            if(worker != null) {
                return;
            }
            pendingCommand = command;
            pendingDisplayable = displayable;
            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * Dispatches by the displayable the command came from, then by the command itself, and always
     * clears worker at the end so that the next command is accepted.
     */
    public void run() {
        if(pendingDisplayable == this) {
            if(pendingCommand == cmdBack) {
                setMode(0);
                repaint();
            }
            else if(pendingCommand == cmdChoose) {
                // In stage 1 the selected station becomes the start, in stage 2 the end; picking
                // the station that is already the other end only sets showMessage with text 47.
                if(stage == 1) {
                    if(endStation == selectedStation) {
                        message = app.stringTable.strings[47];
                        showMessage = true;
                    }
                    else {
                        startStation = selectedStation;
                    }
                }
                else if(startStation == selectedStation) {
                    message = app.stringTable.strings[47];
                    showMessage = true;
                }
                else {
                    endStation = selectedStation;
                }
                // Once both ends are set and the menu still has only its first two rows, the rows
                // that compute the route (2) and reset it (3) are appended.
                if(!showMessage) {
                    if(startStation != -1
                       && endStation != -1
                       && routeMenu.size() == 2) {
                        routeMenu.append(app.stringTable.strings[11], null);
                        routeMenu.append(app.stringTable.strings[13], null);
                    }
                    // In choose mode, a successful pick returns to browse mode and shows the route
                    // menu again.
                    if(mode == 1) {
                        setMode(0);
                        Display.getDisplay(app).setCurrent(routeMenu);
                    }
                    else {
                        repaint();
                    }
                }
                else {
                    repaint();
                }
            }
            else if(pendingCommand == cmdLines) {
                showLineList();
            }
            else if(pendingCommand == cmdRoute) {
                Display.getDisplay(app).setCurrent(routeMenu);
            }
            else if(pendingCommand == cmdRouteDetails) {
                alertDialog.configure(this, app.stringTable.strings[30], routeText, AlertDialog.RETURN_ALERT);
                alertDialog.show();
            }
            else if(pendingCommand == cmdSearch) {
                infoCanvas.setMode((byte) 0);
                Display.getDisplay(app).setCurrent(infoCanvas);
            }
            else if(pendingCommand == cmdStationInfo) {
                showStationInfo(selectedStation, this);
            }
            else if(pendingCommand == cmdExit) {
                app.notifyDestroyed();
            }
            else if(pendingCommand == cmdHelp) {
                alertDialog.configure(this, app.stringTable.strings[35], app.stringTable.strings[37], 2);
                alertDialog.show();
            }
            else if(pendingCommand == cmdAbout) {
                alertDialog.configure(this, app.stringTable.strings[36], app.stringTable.strings[38], 2);
                alertDialog.show();
            }
        }
        else if(pendingDisplayable == lineList) {
            // List.SELECT_COMMAND comes from an IMPLICIT list when an item is activated directly.
            if(pendingCommand == cmdSelect || pendingCommand == List.SELECT_COMMAND) {
                showLineStations(lineList.getSelectedIndex());
            }
            else if(pendingCommand == cmdReturn) {
                Display.getDisplay(app).setCurrent(this);
            }
        }
        else if(pendingDisplayable == stationList) {
            // lineStationIndex turns the list row into a global station number before it is
            // selected and centred.
            if(pendingCommand == cmdShowOnMap || pendingCommand == List.SELECT_COMMAND) {
                selectStation(lineStationIndex[stationList.getSelectedIndex()]);
                centerOnSelected();
                Display.getDisplay(app).setCurrent(this);
            }
            else if(pendingCommand == cmdReturn) {
                showLineList();
            }
            else if(pendingCommand == cmdStationInfo) {
                showStationInfo(lineStationIndex[stationList.getSelectedIndex()], stationList);
            }
        }
        else if(pendingDisplayable == routeMenu) {
            // Row 0 picks the start and row 1 the end on the map; row 2 goes on to settingsForm;
            // row 3 resets the route; row 4 shows the route text.
            if(pendingCommand == cmdSelect || pendingCommand == List.SELECT_COMMAND) {
                int selectedIndex = routeMenu.getSelectedIndex();
                if(selectedIndex == 0) {
                    setMode(1);
                    stage = 1;
                    if(startStation != -1) {
                        selectStation(startStation);
                    }
                    Display.getDisplay(app).setCurrent(this);
                }
                else if(selectedIndex == 1) {
                    setMode(1);
                    stage = 2;
                    if(endStation != -1) {
                        selectStation(endStation);
                    }
                    Display.getDisplay(app).setCurrent(this);
                }
                else if(selectedIndex == 2) {
                    // settingsForm opens only if the two ends differ; otherwise an alert with
                    // texts 31 and 32 is shown.
                    if(startStation != endStation) {
                        settingsForm.showScreen();
                    }
                    else {
                        alertDialog.configure(this, app.stringTable.strings[31], app.stringTable.strings[32], 2);
                        alertDialog.show();
                    }
                }
                else if(selectedIndex == 3) {
                    // Reset empties the menu back to its first two rows and clears both ends, so
                    // rows 2 to 4 have to be earned again.
                    while(routeMenu.size() > 0) {
                        routeMenu.delete(0);
                    }
                    routeMenu.append(app.stringTable.strings[9], null);
                    routeMenu.append(app.stringTable.strings[10], null);
                    startStation = -1;
                    endStation = -1;
                    disableRoute();

                    Display.getDisplay(app).setCurrent(this);
                }
                else if(selectedIndex == 4) {
                    alertDialog.configure(this, app.stringTable.strings[30], routeText, AlertDialog.RETURN_ALERT);
                    alertDialog.show();
                }
            }
            else if(pendingCommand == cmdReturn){
                Display.getDisplay(app).setCurrent(this);
            }
        }
        // Runs after every branch, so a command that matches nothing still frees the worker slot.
        synchronized(this) {
            worker = null;
        }
    }

    /**
     * Like commandAction, this drops the command while a worker is still running, so a key press
     * cannot start a second thread or overwrite pendingCommand.
     */
    public void runCommand(Command command) {
        synchronized(this) {
            if(worker != null) {
                return;
            }
            pendingCommand = command;
            pendingDisplayable = this;
            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * Draws in layers: background, ring, line polylines, station sprites, transfer sprites,
     * selection marker, labels, mode icon, route, start and end markers, then the message and the
     * station name.
     */
    public void paint(Graphics g) {
        selectedX = stationX[selectedStation];
        selectedY = stationY[selectedStation];
        // The min checks run before the max checks, so if the map is narrower than the screen the
        // max clamp wins; e.g. maxX 300 with width 128 moves viewLeft 200 to 172.
        if (viewLeft < minX) {
            viewLeft = minX;
        }
        if (viewTop < minY) {
            viewTop = minY;
        }
        if (viewLeft + screenWidth > maxX) {
            viewLeft = maxX - screenWidth;
        }
        if (viewTop + screenHeight > maxY) {
            viewTop = maxY - screenHeight;
        }
        g.setColor(0xffffff);
        // Clears one pixel beyond each edge.
        g.fillRect(-1, -1, screenWidth + 2, screenHeight + 2);
        g.setColor(lines[4].color);
        g.drawArc(70  - viewLeft, 116 - viewTop, 109, 109, 0, 360);
        g.drawArc(71 - viewLeft, 117 - viewTop, 109, 109, 0, 360);
        g.drawArc(71 - viewLeft, 116 - viewTop, 109, 109, 0, 360);
        g.drawArc(70 - viewLeft, 117 - viewTop, 109, 109, 0, 360);
        
        // Each line is a polyline: n points give n-1 two-pixel segments.
        for(int lineNo = 0; lineNo < lineCount; lineNo++) {
            for (int seg = 0; seg < lines[lineNo].xs.length - 1; seg++) {
                g.setColor(lines[lineNo].color);
                drawSegment(g,
                            lines[lineNo].xs[seg] - viewLeft,
                            lines[lineNo].ys[seg] - viewTop,
                            lines[lineNo].xs[seg + 1] - viewLeft,
                            lines[lineNo].ys[seg + 1] - viewTop);
            }
        }

        // Each station is a 4x4 clip at its position with metroIcon shifted left by lineNo*4, so
        // each line shows a different 4-pixel cell of the image.
        for(int lineNo = 0; lineNo < lineCount; lineNo++) {
            for (int station = 0; station < lines[lineNo].stationCount; station++) {
                g.setClip(stationX[lines[lineNo].firstStation + station] - viewLeft,
                          stationY[lines[lineNo].firstStation + station] - viewTop, 4, 4);
                g.drawImage(metroIcon,
                            stationX[lines[lineNo].firstStation + station] - lineNo * 4 - viewLeft,
                            stationY[lines[lineNo].firstStation + station] - viewTop,
                            Graphics.TOP | Graphics.LEFT);
            }
        }

        // Transfer sprites clip to their own width and height and shift metroIcon by their stored
        // offsets so the right picture shows.
        for(int sprite = 0; sprite < transferSpriteCount; sprite++) {
            g.setClip(transferX[sprite] - viewLeft,
                      transferY[sprite] - viewTop,
                      transferWidth[sprite],
                      transferHeight[sprite]);
            g.drawImage(metroIcon,
                        transferX[sprite] - transferOffsetX[sprite] - viewLeft,
                        transferY[sprite] - transferOffsetY[sprite] - viewTop,
                        Graphics.TOP | Graphics.LEFT);
        }

        // The selection marker is a 6x6 cell starting one pixel up and left of the station.
        g.setClip(selectedX - 1 - viewLeft,
                  selectedY - 1 - viewTop, 6, 6);
        g.drawImage(metroIcon, selectedX - 1 - 41 - viewLeft, selectedY - 1 - 64 - viewTop,
                    Graphics.TOP | Graphics.LEFT);

        // The clip must be reset before the labels, or text would be cut to the last sprite's
        // clip.
        g.setClip(0, 0, getWidth(), getHeight());

        for(int labelNo = 0; labelNo < labelXs.length; labelNo++) {
            // Labels 0 to 20 show labelNo/2+1, so the numbers 1 to 10 appear twice each (0,1 give
            // 1; 18,19 give 10) and label 20 shows 11; labels 21 and 22 have fixed text.
            if (labelNo < 21) {
                labelText = String.valueOf(labelNo / 2 + 1);
            }
            else {
                if (labelNo == 21) {
                    labelText = "М1";
                }
                if (labelNo == 22) {
                    labelText = "Л1";
                }
            }
            app.font.drawText(g, labelText,
                               labelXs[labelNo] - viewLeft, labelYs[labelNo] - viewTop, false);
        }

        // A small icon at the top-left shows the mode; in mode 1 the image cell differs between
        // stage 1 and stage 2.
        switch (mode) {
            case 1:
                g.setClip(1, 1, 10, 12);
                if (stage == 1) {
                    g.drawImage(metroIcon, -12, -87,
                                Graphics.TOP | Graphics.LEFT);
                }
                else {
                    g.drawImage(metroIcon, -22, -87,
                                Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 2:
                g.setClip(1, 1, 12, 12);
                g.drawImage(metroIcon, -40, -81,
                            Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x0);

        // The route is drawn only while both flags are set; enableRoute sets them and disableRoute
        // clears them.
        if(routeVisible && routeActive) {
            drawRoute(g);
        }
        // Start and end markers are 8x9 cells placed 5 pixels above the station, taken from two
        // neighbouring cells of metroIcon.
        if (startStation != -1) {
            g.setClip(stationX[startStation] - viewLeft,
                      stationY[startStation] - 5 - viewTop, 8, 9);
            g.drawImage(metroIcon, stationX[startStation] - 35 - viewLeft,
                        stationY[startStation] - 5 - 105 - viewTop,
                        Graphics.TOP | Graphics.LEFT);
        }

        if (endStation != -1) {
            g.setClip(stationX[endStation] - viewLeft,
                      stationY[endStation] - 5 - viewTop, 8, 9);
            g.drawImage(metroIcon, stationX[endStation] - 43 - viewLeft,
                        stationY[endStation] - 5 - 105 - viewTop,
                        Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        if(showMessage) {
            app.font.drawWrappedText(g, message, screenWidth / 2, screenHeight / 2 - 6, true, 0xffffff, true);
        }

        // The name goes to the half of the screen the station is not in: a station below the
        // middle gets its name at the top, otherwise at screenHeight-13.
        if(stationY[selectedStation] - viewTop > screenHeight / 2) {
            app.font.drawWrappedText(g, stationNames[selectedStation], screenWidth / 2, 0, true, 0xffffff, true);
        }
        else {
            app.font.drawWrappedText(g, stationNames[selectedStation], screenWidth / 2, screenHeight - 13, true, 0xffffff, false);
        }
        System.gc();
    }

    // Draws a line two pixels wide
    public void drawSegment(Graphics g, int x1, int y1, int x2, int y2) {
        if (x1 == x2) {
            g.drawLine(x1, y1, x2, y2);
            g.drawLine(x1 + 1, y1, x2 + 1, y2);
        }
        else if(y1 == y2) {
            g.drawLine(x1, y1, x2, y2);
            g.drawLine(x1, y1 + 1, x2, y2 + 1);
        }
        else {
            // The four cases pick the offset signs from the direction; e.g. (0,0)-(10,10) adds
            // (0,1)-(9,10) and (1,0)-(10,9).
            if(x2 - x1 > 0 && y2 - y1 > 0) {
                thickX0 = x1;
                thickY0 = y1 + 1;
                thickX1 = x2 - 1;
                thickY1 = y2;
                thickX2 = x1 + 1;
                thickY2 = y1;
                thickX3 = x2;
                thickY3 = y2 - 1;
            }
            else if(x2 - x1 < 0 && y2 - y1 > 0) {
                thickX0 = x1;
                thickY0 = y1 + 1;
                thickX1 = x2 + 1;
                thickY1 = y2;
                thickX2 = x1 - 1;
                thickY2 = y1;
                thickX3 = x2;
                thickY3 = y2 - 1;
            }
            else if(x2 - x1 < 0 && y2 - y1 < 0) {
                thickX0 = x1;
                thickY0 = y1 - 1;
                thickX1 = x2 + 1;
                thickY1 = y2;
                thickX2 = x1 - 1;
                thickY2 = y1;
                thickX3 = x2;
                thickY3 = y2 + 1;
            }
            else if(x2 - x1 > 0 && y2 - y1 < 0) {
                thickX0 = x1;
                thickY0 = y1 - 1;
                thickX1 = x2 - 1;
                thickY1 = y2;
                thickX2 = x1 + 1;
                thickY2 = y1;
                thickX3 = x2;
                thickY3 = y2 + 1;
            }
            g.drawLine(x1, y1, x2, y2);
            g.drawLine(thickX0, thickY0, thickX1, thickY1);
            g.drawLine(thickX2, thickY2, thickX3, thickY3);
        }
    }

    /**
     * Keys 2/4/6/8 or the arrows pan, 5 or FIRE acts, 7/9 step through stations, 0 cycles a
     * transfer, 1/3 choose ends, and * and # change line; every key ends with a repaint.
     */
    public void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);

        // Panning moves 10 pixels only while the view is inside the bounds; a step can still
        // overshoot, and paint clamps it back.
        if(keyCode == '2' || gameAction == UP) {
            if(viewTop > minY) {
                viewTop = viewTop - 10;
            }
        }
        else if(keyCode == '8' || gameAction == DOWN) {
            if(viewTop < maxY - getHeight()) {
                viewTop = viewTop + 10;
            }
        }
        else if(keyCode == '4' || gameAction == LEFT) {
            if(viewLeft > minX) {
                viewLeft = viewLeft - 10;
            }
        }
        else if(keyCode == '6' || gameAction == RIGHT) {
            if(viewLeft < maxX - getWidth()) {
                viewLeft = viewLeft + 10;
            }
        }
        else if(keyCode == '5' || gameAction == FIRE) {
            // In browse mode FIRE shows station info; otherwise it runs cmdChoose on the worker
            // thread, using the current stage.
            if(mode == 0) {
                showStationInfo(selectedStation, this);
            }
            else {
                runCommand(cmdChoose);
            }
        }
        else if(keyCode == '7') {
            // Steps back through the current line and wraps around; e.g. with 12 stations, index 0
            // goes to 11.
            if(mode == 0 || mode == 1) {
                if (lines[lineIndex].selectedIndex > 0) {
                    lines[lineIndex].selectedIndex--;
                }
                else {
                    lines[lineIndex].selectedIndex = lines[lineIndex].stationCount - 1;
                }
                selectStation(lines[lineIndex].firstStation + lines[lineIndex].selectedIndex);
            }
            else if(mode == 2) {
                if (routeIndex > 0) {
                    routeIndex--;
                }
                else {
                    routeIndex = route.length - 1;
                }
                selectStation(route[routeIndex]);
            }
            centerOnSelected();
        }
        else if(keyCode == '9') {
            if(mode == 0 || mode == 1) {
                if (lines[lineIndex].selectedIndex < lines[lineIndex].stationCount - 1) {
                    lines[lineIndex].selectedIndex++;
                }
                else {
                    lines[lineIndex].selectedIndex = 0;
                }
                selectStation(lines[lineIndex].firstStation + lines[lineIndex].selectedIndex);
            }
            else if(mode == 2) {
                if (routeIndex < route.length - 1) {
                    routeIndex++;
                }
                else {
                    routeIndex = 0;
                }
                selectStation(route[routeIndex]);
            }
            centerOnSelected();
        }
        else if(keyCode == '0') {
            // Finds the group that holds the selected station and moves to the next member,
            // wrapping; in group [a,b,c], b goes to c and c goes back to a.
            if(mode != 2) {
                boolean found = false;
                for(int group = 0; group < transferSpriteCount && !found; group++) {
                    for(int member = 0; member < transferGroups[group].length; member++) {
                        if(transferGroups[group][member] != selectedStation) {
                            continue;
                        }
                        if(member + 1 < transferGroups[group].length) {
                            member++;
                        }
                        else {
                            member = 0;
                        }
                        selectStation(transferGroups[group][member]);
                        found = true;
                        break;
                    }
                }
            }
        }
        else if(keyCode == '1') {
            // Sets the stage before queueing cmdChoose, so run assigns the selected station as
            // start ('1') or end ('3').
            if(mode != 2) {
                stage = 1;
                runCommand(cmdChoose);
            }
        }
        else if(keyCode == '3')
        {
            if(mode != 2) {
                stage = 2;
                runCommand(cmdChoose);
            }
        }
        else if(keyCode == '*' && (mode == 0 || mode == 1)) {
            if(lineIndex > 0) {
                lineIndex--;
            }
            else {
                lineIndex = lineCount - 1;
            }
            selectStation(lines[lineIndex].firstStation + lines[lineIndex].selectedIndex);
            centerOnSelected();
        }
        if(keyCode == '#') {
            if(mode == 0 || mode == 1) {
                if(lineIndex < lineCount - 1) {
                    lineIndex++;
                }
                else {
                    lineIndex = 0;
                }
                selectStation(lines[lineIndex].firstStation + lines[lineIndex].selectedIndex);
                centerOnSelected();
            }
        }
        System.gc();
        repaint();
    }

    /**
     * Reads met_m_path.dat in order: each line's header and polyline, its stations with their path
     * points, the transfer sprites, the transfer groups, and then the sorted station order.
     */
    private void loadData() {
        int stationIndex = 0;
        int lineNo = 0;
        int pathLen = 0;
        maxX = 0;
        maxY = 0;
        minX = 1000;
        minY = 1000;
        for(int idx = 0; idx < stationCount; idx++) {
            stationPrevX[idx] = -100;
            stationPrevY[idx] = -100;
        }
        // Name buffer: each name in the file must be at most 50 bytes, or the read into buf fails.
        byte[] buf = new byte[50];
        try {
            InputStream inputStream = getClass().getResourceAsStream("met_m_path.dat");
            if(inputStream != null) {
                try {
                    for(; lineNo < lineCount; lineNo++) {
                        // Line header: name length, name bytes, type, station count and point
                        // count, each count one byte.
                        int nameLen = inputStream.read();
                        readFully(inputStream, buf, nameLen);
                        String lineName = JMNApp.remapLatinToCyrillic(new String(buf, 0, nameLen));
                        byte lineType = (byte)inputStream.read();
                        byte lineStationCount = (byte)inputStream.read();
                        byte pointCount = (byte)inputStream.read();
                        lines[lineNo] = new GlyphRecord(this, lineType, lineName, stationIndex, lineStationCount, lineColors[lineNo]);
                        lineList.append(lineName, lineIcons[lineNo]);
                        lines[lineNo].xs = new short[pointCount];
                        lines[lineNo].ys = new short[pointCount];
                        for(int idx = 0; idx < pointCount; idx++) {
                            lines[lineNo].xs[idx] = (short) inputStream.read();
                            // x is one unsigned byte, and y is two bytes with the low byte first;
                            // e.g. bytes 0x2C then 0x01 give 0x12C = 300.
                            lines[lineNo].ys[idx] = (short) (inputStream.read() ^ inputStream.read() << 8);
                        }
                        for(int idx = 0; idx < lineStationCount; idx++) {
                            int nameLen2 = inputStream.read();
                            readFully(inputStream, buf, nameLen2);
                            stationNames[stationIndex] = JMNApp.remapLatinToCyrillic(new String(buf, 0, nameLen2));
                            stationFlags[stationIndex] = (byte) inputStream.read();
                            stationX[stationIndex] = (short) inputStream.read();
                            stationY[stationIndex] = (short) (inputStream.read() ^ inputStream.read() << 8);
                            byte linkCount = (byte) inputStream.read();
                            // Records where this station's path points begin; drawRoute uses the
                            // gap to the next station's offset.
                            lineOffsets[stationIndex] = (short) pathLen;
                            for(int linkSub = 0; linkSub < linkCount; linkSub++) {
                                segmentX[pathLen] = (short) inputStream.read();
                                segmentY[pathLen] = (short) (inputStream.read() ^ inputStream.read() << 8);
                                pathLen++;
                            }

                            // Widens the bounding box with each station, starting from 1000 for
                            // the minima and 0 for the maxima.
                            if(minX > stationX[stationIndex]) {
                                minX = stationX[stationIndex];
                            }
                            if(maxY < stationY[stationIndex]) {
                                maxY = stationY[stationIndex];
                            }
                            if(minY > stationY[stationIndex]) {
                                minY = stationY[stationIndex];
                            }
                            if(maxX < stationX[stationIndex]) {
                                maxX = stationX[stationIndex];
                            }

                            stationIndex++;
                        }
                    }
                    // End sentinel, so lineOffsets[s+1]-lineOffsets[s] also works for the last
                    // station.
                    lineOffsets[stationIndex] = (short) pathLen;
                    for(int idx = 0; idx < transferSpriteCount; idx++) {
                        transferX[idx] = (short) inputStream.read();
                        transferY[idx] = (short) (inputStream.read() ^ inputStream.read() << 8);
                        transferOffsetX[idx] = (byte) inputStream.read();
                        transferOffsetY[idx] = (byte) inputStream.read();
                        transferWidth[idx] = (byte) inputStream.read();
                        transferHeight[idx] = (byte) inputStream.read();
                    }

                    // Each group is a length byte followed by that many one-byte station numbers.
                    for(int idx = 0; idx < transferSpriteCount; idx++) {
                        int groupLen = inputStream.read();
                        transferGroups[idx] = new short[groupLen];
                        for(int member = 0; member < groupLen; member++) {
                            transferGroups[idx][member] = (short) inputStream.read();
                        }
                    }

                    // Pads the box by 20 pixels so stations at the edge are not drawn at the
                    // screen border.
                    minX -= 20;
                    minY -= 20;
                    maxX += 20;
                    maxY += 20;

                    for(int idx = 0; idx < stationCount; idx++) {
                        sortedStations[idx] = (short) inputStream.read();
                    }

                    // This row, at index lineCount, is the one showLineStations treats as "all
                    // stations".
                    lineList.append(app.stringTable.strings[14], null);
                }
                catch(IOException ex) {
                    ex.printStackTrace();
                }
            }
            inputStream.close();
        }
        catch(IOException ex) {
        }

        // Must run after loadData, since it reads stationNames through sortedStations.
        buildLetterIndex();
        try {
            // The three travel-time graphs (peak, off-peak, night) and the station info block are
            // read in full into fixed-size arrays.
            InputStream graf1 = getClass().getResourceAsStream("graf_1.dat");
            InputStream graf2 = getClass().getResourceAsStream("graf_2.dat");
            InputStream graf3 = getClass().getResourceAsStream("graf_3.dat");
            InputStream stInfo = getClass().getResourceAsStream("st_info.dat");
            if(graf1 != null) {
                try {
                    // readFully reads on until the array is full or the file ends, since one read
                    // may return fewer bytes than asked for.
                    readFully(graf1, peakGraph, graphSize);
                    readFully(graf2, offPeakGraph, graphSize);
                    readFully(graf3, nightGraph, graphSize);
                    readFully(stInfo, stationInfo, stationInfoSize);
                }
                catch(IOException ex) {
                    ex.printStackTrace();
                }
            }
            graf1.close();
            graf2.close();
            graf3.close();
            stInfo.close();
        }
        catch(IOException ex) {
        }
        System.gc();
    }

    /**
     * Reads into data until length bytes are in or the stream ends.
     */
    private static void readFully(InputStream in, byte[] data, int length) throws IOException {
        // Stops when length bytes are in or read returns 0 or -1; a short stream is not an error,
        // and the bytes past the end keep their old values.
        int done = 0;
        int count = 0;
        while(done < length && (count = in.read(data, done, length - done)) > 0) {
            done += count;
        }
    }

    public int lineOf(int station) {
        for(int lineNo = lineCount - 1; lineNo >= 0; lineNo--) {
            if (station >= lines[lineNo].firstStation) {
                return lineNo;
            }
        }
        return 0;
    }

    /**
     * Swaps the command set for the mode; modes 0 and 1 also hide the route, and mode 2 requires
     * route to be set already.
     */
    public void setMode(int newMode) {
        mode = (byte)newMode;
        if(mode == 0) {
            removeCommand(cmdChoose);
            removeCommand(cmdBack);
            removeCommand(cmdRouteDetails);
            addCommand(cmdExit);
            addCommand(cmdLines);
            addCommand(cmdSearch);
            addCommand(cmdRoute);
            addCommand(cmdStationInfo);
            addCommand(cmdHelp);
            addCommand(cmdAbout);
            disableRoute();
        }
        if(mode == 1) {
            removeCommand(cmdExit);
            removeCommand(cmdRouteDetails);
            addCommand(cmdBack);
            addCommand(cmdChoose);
            addCommand(cmdLines);
            addCommand(cmdSearch);
            addCommand(cmdRoute);
            addCommand(cmdStationInfo);
            addCommand(cmdHelp);
            addCommand(cmdAbout);
            disableRoute();
        }
        if(mode == 2) {
            removeCommand(cmdExit);
            removeCommand(cmdChoose);
            removeCommand(cmdLines);
            removeCommand(cmdSearch);
            removeCommand(cmdRoute);
            removeCommand(cmdStationInfo);
            removeCommand(cmdHelp);
            removeCommand(cmdAbout);
            addCommand(cmdBack);
            addCommand(cmdRouteDetails);
            // Starts at the first route station and brings it into view.
            routeIndex = 0;
            selectStation(route[routeIndex]);
            centerOnSelected();
        }
    }

    public void showLineList() {
        Display.getDisplay(app).setCurrent(lineList);
    }

    /**
     * The list is rebuilt only when a different line is asked for; otherwise the cached
     * stationList is shown again.
     */
    public void showLineStations(int lineNo) {
        if(lastLineIndex == -1 || lastLineIndex != lineNo) {
            lastLineIndex = lineNo;
            // The extra row lists every station in sortedStations order, each with its line's
            // icon.
            if(lineNo == lineCount) {
                System.gc();
                stationList = new List(app.stringTable.strings[14], List.IMPLICIT);
                for(int idx = 0; idx < stationCount; idx++) {
                    stationList.append(stationNames[sortedStations[idx]], lineIcons[lineOf(sortedStations[idx])]);
                    lineStationIndex[idx] = sortedStations[idx];
                }
            }
            else {
                stationList = new List(lines[lastLineIndex].name, List.IMPLICIT);
                for (int idx = 0; idx < lines[lastLineIndex].stationCount; idx++) {
                    stationList.append(stationNames[lines[lastLineIndex].firstStation + idx], null);
                    lineStationIndex[idx] = (short)(lines[lastLineIndex].firstStation + idx);
                }
            }
            stationList.setCommandListener(this);
            stationList.addCommand(cmdShowOnMap);
            stationList.addCommand(cmdStationInfo);
            stationList.addCommand(cmdReturn);
        }
        System.gc();
        Display.getDisplay(app).setCurrent(stationList);
    }

    /**
     * Also stores the station's index within its line, so that the line keys resume from it later.
     */
    public void selectStation(int station) {
        lineIndex = lineOf(station);
        lines[lineIndex].selectedIndex = station - lines[lineIndex].firstStation;
        selectedStation = station;
    }

    /**
     * Recentres only when the station is within 15 pixels of an edge; e.g. width 128, viewLeft 0
     * and x 120 exceed 113, so viewLeft becomes 120-64 = 56.
     */
    public void centerOnSelected() {
        selectedX = stationX[selectedStation];
        selectedY = stationY[selectedStation];
        if (selectedX < 15 + viewLeft
            || selectedX > viewLeft + screenWidth - 15
            || selectedY < 15 + viewTop
            || selectedY > viewTop + screenHeight - 15) {
            viewLeft = selectedX - screenWidth / 2;
            viewTop = selectedY - screenHeight / 2;
        }
    }

    /**
     * Draws the stored path of each hop between two stations on the same line; hops that change
     * line are skipped.
     */
    public void drawRoute(Graphics g) {
        int station;

        for(int seg = 0; seg < route.length - 1; seg++) {
            if(lineOf(route[seg]) == lineOf(route[seg + 1])) {
                // For neighbouring numbers the lower station owns the path between them; otherwise
                // the higher one is used.
                if(Math.abs(route[seg] - route[seg + 1]) == 1) {
                    station = Math.min(route[seg], route[seg + 1]);
                }
                else {
                    station = Math.max(route[seg], route[seg + 1]);
                }
                // n stored points make n-1 segments; e.g. offsets 30 and 33 give 2 segments.
                int segmentCount = lineOffsets[station + 1] - lineOffsets[station] - 1;
                for(int segment = 0; segment < segmentCount; segment++) {
                    drawSegment(g,
                                segmentX[lineOffsets[station] + segment] - viewLeft,
                                segmentY[lineOffsets[station] + segment] - viewTop,
                                segmentX[lineOffsets[station] + segment + 1] - viewLeft,
                                segmentY[lineOffsets[station] + segment + 1] - viewTop);
                }
            }
        }
    }

    /**
     * Rebuilds travelTimes for currentTime, adds the transfer penalty unless preferFastest, runs
     * the search, builds route and both texts, and shows them in an alert.
     */
    public void computeRoute() {
        int start = startStation;
        int end = endStation;
        int best = 0;

        updateTravelTimes(currentTime);
        if(!preferFastest) {
            applyTransferPenalty();
        }

        int[] dist = new int[this.stationCount];
        int[] visited = new int[this.stationCount];
        int[] prev = new int[this.stationCount];

        // Dijkstra's shortest path from the start station
        for(int node = 0; node < stationCount; node++) {
            // Distances start as the direct times from start; unreachable stations keep
            // infiniteTime.
            dist[node] = travelTimes[start][node];
            visited[node] = -1;
            prev[node] = 0;
        }
        visited[start] = 0;
        // prev 0 stands for "reached directly from start", and prev[0] holds start itself; the
        // walk below ends on 0 or on start.
        prev[0] = start;
        for(int round = 0; round < stationCount; round++) {
            // Picks the nearest unvisited station under infiniteTime; if there is none, best keeps
            // its last value and that round changes nothing new.
            int bestDist = this.infiniteTime;
            for(int node = 0; node < stationCount; node++) {
                if(visited[node] == -1 && dist[node] < bestDist) {
                    bestDist = dist[node];
                    best = node;
                }
            }
            visited[best] = 0;
            for(int node = 0; node < stationCount; node++) {
                // Relaxes every station through best, visited or not.
                if(dist[node] > dist[best] + travelTimes[best][node]) {
                    dist[node] = dist[best] + travelTimes[best][node];
                    prev[node] = best;
                }
            }
        }

        // Walks prev back from end and stores the stations in dist, which the search no longer
        // needs.
        int pathLen = 0;
        int node = end;
        int startFlag = 0;
        // When end is station 0 the flag stops the walk from ending before it has started; it is
        // cleared once 0 is stored.
        if(end == 0) {
            startFlag = 1;
        }
        // The walk stops when it reaches start, whose prev entry the relaxation may have rewritten,
        // or station 0 with the flag clear. A route whose path really passes through station 0 is
        // cut at that point, unless station 0 is the end.
        for( ; (node != 0 || startFlag != 0) && node != start; node = prev[node]) {
            if(node == 0) {
                startFlag = 0;
            }
            dist[pathLen++] = node;
        }

        // Appends start and reverses; e.g. end 7, prev[7]=3, prev[3]=0 gives dist [7,3,start] and
        // route [start,3,7].
        dist[pathLen] = start;
        route = new short[pathLen + 1];
        int pos = 0;
        for(int back = pathLen; back >= 0; back--) {
            route[pos] = (short)dist[back];
            pos++;
        }

        // enableRoute switches to mode 2 and selects route[0]; the time text must come first,
        // since routeText joins it with the details.
        enableRoute();
        buildTimeText();
        buildRouteDescription();

        routeText = timeText + routeDetails;
        alertDialog.configure(this, app.stringTable.strings[30], routeText, AlertDialog.RETURN_ALERT);
        alertDialog.show();

        // The "details" row is appended only once, when the menu has exactly four rows.
        if(routeMenu.size() == 4) {
            routeMenu.append(app.stringTable.strings[33], null);
        }
        System.gc();
    }

    /**
     * Records for each of the 32 slots the first position in sortedStations whose name's
     * uppercased first character falls in either code range.
     */
    public void buildLetterIndex() {
        for(int slot = 0; slot < 32; slot++) {
            letterIndex[slot] = -1;
        }
        for(int idx = 0; idx < stationCount; idx++) {
            short letter = (short)(stationNames[sortedStations[idx]].toUpperCase()).charAt(0);
            if(letter >= 1040 && letter < 1072 && letterIndex[letter - 1040] == -1) {
                letterIndex[letter - 1040] = (short) idx;
            }
            if(letter >= 1072 && letter < 1104 && letterIndex[letter - 1072] == -1) {
                letterIndex[letter - 1072] = (short)idx;
            }
        }
        // Empty slots take the value of the next slot, so a letter with no stations leads to the
        // next letter's first station; e.g. slot 5 empty and slot 6 = 40 gives slot 5 = 40, while
        // slot 31 can stay -1.
        for(int idx = 31; idx > 0; idx--) {
            if(letterIndex[idx - 1] == -1) {
                letterIndex[idx - 1] = letterIndex[idx];
            }
        }
    }

    /**
     * Returns a position in sortedStations, -1 if no later slot had a station, and 0 for
     * characters outside the two ranges.
     */
    public int stationForLetter(char letter) {
        if (letter >= 1040 && letter < 1072) {
            return letterIndex[letter - 1040];
        }
        if (letter >= 1072 && letter < 1104) {
            return letterIndex[letter - 1072];
        }
        return 0;
    }

    public void enableRoute() {
        routeVisible = true;
        routeActive = true;
        setMode(2);
    }

    public void disableRoute() {
        routeVisible = false;
        routeActive = false;
    }

    /**
     * Adds up the hop times plus one penalty per transfer that is not the last hop, and one more
     * if any hop stays on a line; e.g. hops 120 (same line), 60 (transfer), 100 (same line) with
     * penalty 50 give 120+110+100+50 = 380, shown as 6 min 20 s.
     */
    public void buildTimeText() {
        int transfers;
        int total;

        timeText = "";
        total = 0;
        transfers = 0;
        // The +5000 has to come off first, or every transfer hop would count it.
        removeTransferPenalty();
        for(int seg = 0; seg < route.length - 1; seg++) {
            if(lineOf(route[seg]) == lineOf(route[seg + 1])) {
                total += travelTimes[route[seg]][route[seg + 1]];
            }
            else {
                total += travelTimes[route[seg]][route[seg + 1]];
                transfers++;
                if(seg + 1 < route.length - 1) {
                    total += transferPenalty;
                }
            }
        }
        if(transfers < route.length - 1) {
            total += transferPenalty;
        }
        // In night mode 12 is taken off for each hop.
        if(nightMode) {
            total -= (route.length - 1) * 12;
        }
        timeText = "Время: " + total / 60 + " мин " + total % 60 + " с\n";
    }

    /**
     * Builds a header with the transfer count and then one phrase per transfer, plus a closing
     * "along line ... to station" phrase when the last hop stays on one line.
     */
    public void buildRouteDescription() {
        int sameLine = 0;
        routeDetails = "";
        transferTotal = 0;
        for(int seg = 0; seg < route.length - 1; seg++) {
            if(lineOf(route[seg]) == lineOf(route[seg + 1])) {
                sameLine++;
                if(seg + 1 == route.length - 1) {
                    if(routeDetails.length() > 0) {
                        routeDetails += ", ";
                    }
                    routeDetails += "по линии " + lines[lineOf(route[seg])].name + " до станции " + stationNames[route[seg + 1]];
                }
            }
            else {
                // sameLine counts every same-line hop seen so far, so once any has been seen each
                // transfer phrase also names the line and the station it leaves from.
                transferTotal++;
                if(sameLine > 0) {
                    if(routeDetails.length() > 0) {
                        routeDetails += ", ";
                    }
                    routeDetails += "по линии " + lines[lineOf(route[seg])].name + " до станции " + stationNames[route[seg]] + ", переход на станцию " + stationNames[route[seg + 1]];
                }
                else {
                    routeDetails += "переход на станцию " + stationNames[route[seg + 1]];
                }
            }
        }
        routeDetails = "Пересадок: " + transferTotal + "\n__________\nМаршрут: " + routeDetails;
    }

    // Adds 5000 to the time between stations of each transfer group
    public void applyTransferPenalty() {
        // Applied only when no penalty is in place, and to both directions of each pair, so the
        // search avoids transfers unless they save more than 5000.
        if(penaltyPending) {
            for(int group = 0; group < transferSpriteCount; group++) {
                for(int i = 0; i < transferGroups[group].length; i++) {
                    for(int j = i + 1; j < transferGroups[group].length; j++) {
                        travelTimes[transferGroups[group][i]][transferGroups[group][j]] = (short)(travelTimes[transferGroups[group][i]][transferGroups[group][j]] + 5000);
                        travelTimes[transferGroups[group][j]][transferGroups[group][i]] = (short)(travelTimes[transferGroups[group][j]][transferGroups[group][i]] + 5000);
                    }
                }
            }
            penaltyPending = false;
        }
    }

    /**
     * Takes 5000 off any entry strictly between 5000 and 10000, which undoes applyTransferPenalty
     * for entries that started below 5000.
     */
    public void removeTransferPenalty() {
        if(!penaltyPending) {
            for (int from = 0; from < stationCount; from++) {
                for (int to = 0; to < stationCount; to++) {
                    if(travelTimes[from][to] > 5000 && travelTimes[from][to] < 10000) {
                        travelTimes[from][to] -= 5000;
                    }
                }
            }
            penaltyPending = true;
        }
    }

    public void updateTravelTimes(Date date) {
        // milliseconds since midnight
        long time = date.getTime() % 86400000L;
        long percent = 0L;

        // Every entry starts at infiniteTime, so only pairs listed in the chosen graph become
        // reachable.
        for (int from = 0; from < stationCount; from++) {
            for (int to = 0; to < stationCount; to++) {
                travelTimes[from][to] = infiniteTime;
            }
        }

        // Ranges are milliseconds after the day boundary; each window picks a graph, whether to
        // blend, a blend percentage and a transfer penalty.
        if(time >= 3600000L && time < 25200000L) {
            currentGraph = peakGraph;
            blending = false;
            percent = interpolate(22000000L, 23500000L, time);
            if (nightMode) {
                percent = interpolate(22000000L, 25200000L, time);
            }
            // The penalty falls from 250 to 50 as percent rises from 0 to 100; at percent 50 it is
            // 50+100 = 150.
            transferPenalty = (int)(50L + (200L * (100L - percent)) / 100L);
        }
        else if(time >= 25200000L && time < 28800000L) {
            currentGraph = peakGraph;
            blendGraph = offPeakGraph;
            blending = true;
            percent = interpolate(25200000L, 28800000L, time);
            transferPenalty = 50;
        }
        else if(time >= 28800000L && time < 36000000L) {
            blending = false;
            currentGraph = offPeakGraph;
            transferPenalty = 30;
        }
        else if(time >= 36000000L && time < 39600000L) {
            blending = true;
            currentGraph = offPeakGraph;
            blendGraph = peakGraph;
            percent = interpolate(36000000L, 39600000L, time);
            transferPenalty = 50;
        }
        else if(time >= 39600000L && time < 59400000L) {
            blending = false;
            currentGraph = peakGraph;
            percent = interpolate(39600000L, 59400000L, time);
            transferPenalty = 60;
        }
        else if(time >= 59400000L && time < 63000000L) {
            blending = true;
            currentGraph = peakGraph;
            blendGraph = nightGraph;
            percent = interpolate(59400000L, 63000000L, time);
            transferPenalty = 50;
        }
        else if(time >= 63000000L && time < 70200000L) {
            blending = false;
            currentGraph = nightGraph;
            percent = interpolate(63000000L, 70200000L, time);
            transferPenalty = 30;
        }
        else if(time >= 70200000L && time < 73800000L) {
            blending = true;
            currentGraph = nightGraph;
            blendGraph = peakGraph;
            percent = interpolate(70200000L, 73800000L, time);
            transferPenalty = 50;
        }
        else if((time >= 73800000L && time <= 86400000L) || (time >= 0L && time <= 3600000L)) {
            blending = false;
            currentGraph = peakGraph;
            percent = interpolate(73800000L, 80000000L, time);
            transferPenalty = (int)(60L + (200L * percent) / 100L);
            if(time >= 0L && time <= 19800000L) {
                transferPenalty = 260;
            }
        }
        // Night mode overrides the window's graph and blending and keeps the penalty at 40 or
        // more.
        if(nightMode) {
            currentGraph = peakGraph;
            blending = false;
            if(transferPenalty < 40) {
                transferPenalty = 40;
            }
        }

        int records = graphSize / 4;
        for(int rec = 0; rec < records; rec++) {
            // Each 4-byte record is from, to, then the time as high and low bytes; e.g. 0x00 then
            // 0x96 gives 150.
            short from = (short)(currentGraph[rec*4] & 0xff);
            short to = (short)(currentGraph[rec*4 + 1] & 0xff);
            travelTimes[from][to] = (short)((currentGraph[rec*4 + 2] & 0xff) << 8 ^ currentGraph[rec*4 + 3] & 0xff);
        }

        // Blending only touches pairs that blendGraph lists. A pair present only in blendGraph
        // starts at infiniteTime (30000) and moves from there.
        if(blending) {
            for(int rec = 0; rec < records; rec++) {
                short from = (short)(blendGraph[rec*4] & 0xff);
                short to = (short)(blendGraph[rec*4 + 1] & 0xff);
                short target = (short)((blendGraph[rec*4 + 2] & 0xff) << 8 ^ blendGraph[rec*4 + 3] & 0xff);
                // Moves each entry percent% toward the blend graph; e.g. 120 toward 180 at 25 %
                // gives 120 + 60*25/100 = 135.
                travelTimes[from][to] += (short)((target - travelTimes[from][to]) * percent / 100L);
            }
        }
    }

    /**
     * Percentage of the way from start to end, clamped to 0 and 100; e.g. start 0, end 200, value
     * 50 gives 25.
     */
    public long interpolate(long start, long end, long value) {
        if(value <= start) {
            return 0L;
        }
        if(value >= end) {
            return 100L;
        }
        return ((value - start) * 100L) / (end - start);
    }

    /**
     * Stations above 164 get text 44; the others look up their record in stationInfo and show it
     * in an alert that returns to the given displayable.
     */
    public void showStationInfo(int station, Displayable displayable) {
        String text;
        byte kind;
        int len;

        int offset = 0;
        if(station > 164) {
            text = app.stringTable.strings[44];
        }
        else {
            // Records are a station byte, a kind byte, a length byte and then that many text
            // bytes, so the scan skips 3+length bytes per record until the station matches.
            while ((stationInfo[offset] & 0xff) != station) {
                offset += 3 + (stationInfo[offset + 2] & 0xff);
            }
            kind = stationInfo[offset + 1];
            len = stationInfo[offset + 2] & 0xff;
            // The kind byte picks the prefix string 45+kind, and the text bytes go through
            // JMNApp.remapLatinToCyrillic.
            text = app.stringTable.strings[45 + kind] + JMNApp.remapLatinToCyrillic(new String(stationInfo, offset + 3, len));
        }
        alertDialog.configure(displayable, stationNames[station], text, 2);
        alertDialog.show();
    }

}
