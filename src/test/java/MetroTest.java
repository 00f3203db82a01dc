/*
 * The MIDlet started as the host starts it, in MicroEmulator's Headless device, and driven the way
 * a user drives it: keys through keyPressed, commands through commandAction with the command and
 * the displayable that offers it. One test a job of ../shared/JOBS.md, then the rules they rest on.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless device once for the whole class and checks it the
 * way a user would use it. start() boots the emulator and caches the MIDlet, its map canvas and
 * its string table in static fields that every test shares. home() therefore resets that shared
 * state before each test. Key presses and commands are routed through serially(), which runs them
 * on the display's event thread. send() and keys() also wait for the listener's worker field to go
 * back to null, so that the effects of a command are complete before the assertions run. The
 * class-level teardown sends Exit last and waits until the MIDlet is gone.
 */
public class MetroTest
{
    /**
     * Set once in start() and read by every test; none is reset between tests except through
     * home().
     */
    static JMNApp app;
    static MetroCanvas map;
    static String[] strings;

    /**
     * A lambda-friendly check that may throw, so conditions can call reflective Field.get, which
     * throws a checked exception.
     */
    interface Check { boolean ok() throws Exception; }

    /**
     * Polls at most 200 times with 25 ms sleeps, about 5 s in all, then checks once more inside
     * the assertion, so a condition that turns true only at the last moment still passes.
     */
    static void waitFor(Check check) throws Exception
    {
        for(int i=0;i<200&&!check.ok();i++)
        {
            Thread.sleep(25);
        }
        assertTrue("timed out",check.ok());
    }

    static Displayable current()
    {
        return Display.getDisplay(app).getCurrent();
    }

    /**
     * Switches the display and returns only once it reports d as current, because a later step
     * that reads current() would otherwise race the switch.
     */
    static void show(Displayable d) throws Exception
    {
        Display.getDisplay(app).setCurrent(d);
        waitFor(() -> current()==d);
    }

    /** Runs on the host's event thread, where key presses and commands arrive, and waits for it. */
    static void serially(Runnable action) throws Exception
    {
        // A one-element array, because the lambda cannot assign a captured local but can write
        // into an array it captured.
        boolean[] done={false};
        Display.getDisplay(app).callSerially(() -> { action.run(); done[0]=true; });
        waitFor(() -> done[0]);
    }

    /** Waits until the listener's worker thread has finished, so the next command is not dropped. */
    static void idle(Object listener) throws Exception
    {
        // getDeclaredField looks only at the listener's own runtime class, so that class must
        // itself declare a field named worker, or NoSuchFieldException ends the test.
        Field worker=listener.getClass().getDeclaredField("worker");
        worker.setAccessible(true);
        waitFor(() -> worker.get(listener)==null);
    }

    static void send(CommandListener listener,Command command,Displayable displayable) throws Exception
    {
        // Waiting before the command lets an earlier worker finish; waiting after it makes the
        // command's own worker finish before the caller asserts on its result.
        idle(listener);
        serially(() -> listener.commandAction(command,displayable));
        idle(listener);
    }

    static void keys(Canvas canvas,String typed) throws Exception
    {
        // Each character is passed on as its own code, which works because MIDP defines the digit,
        // star and pound key codes as those same character values.
        for(char key:typed.toCharArray())
        {
            press(canvas,key);
        }
        // Only one wait follows the last press, so the keys in one string are sent back to back.
        idle(canvas);
    }

    static void press(Canvas canvas,int key) throws Exception
    {
        // Any canvas other than map is treated as the search canvas, whatever object is passed in.
        serially(() -> { if(canvas==map) map.keyPressed(key); else map.infoCanvas.keyPressed(key); });
    }

    static void pickMenu(int entry) throws Exception
    {
        // Selecting the entry and then sending SELECT_COMMAND with the menu as the source is the
        // same pair of steps the device produces when a user picks a list item.
        map.routeMenu.setSelectedIndex(entry,true);
        send(map,List.SELECT_COMMAND,map.routeMenu);
    }

    static String alertText()
    {
        // Assumes the alert's first item is a StringItem; any other item type ends the test with a
        // ClassCastException.
        return ((StringItem)map.alertDialog.get(0)).getText();
    }

    @BeforeClass
    public static void start() throws Exception
    {
        // Record stores are held in memory, so settings saved in one run do not carry over to the
        // next. The system class loader gives the MIDlet the same JMNApp class that the cast on
        // the next line refers to.
        Headless.main(new String[] {"--rms","memory","--appclassloader","system","JMNApp"});
        app=(JMNApp)MIDletBridge.getCurrentMIDlet();
        // The map becomes current only after the splash screen has finished, so this wait also
        // covers loading.
        waitFor(() -> current() instanceof MetroCanvas);
        map=app.mainScreen;
        strings=app.stringTable.strings;
    }

    @Before
    public void home() throws Exception
    {
        // Any worker left running by the previous test finishes first, so it cannot change state
        // after the reset below.
        idle(map);
        idle(map.settingsForm);
        idle(map.infoCanvas);
        show(map);
        serially(() -> map.setMode(0));
        map.startStation=-1;
        map.endStation=-1;
        // The menu keeps two base entries and grows as route ends are set, so only the extra
        // entries are removed.
        while(map.routeMenu.size()>2)
        {
            map.routeMenu.delete(2);
        }
        map.keyLayout=0;
        map.infoCanvas.clearInput();
        map.selectStation(0);
    }

    @Test
    public void job1StartShowsTheSplashThenTheLoadedMap() throws Exception
    {
        // After loading, the splash progress stands at 100.
        assertEquals(100,app.splashCanvas.progress);
        assertSame(map,current());
        assertEquals("Сокольническая",map.lines[0].name);
        assertEquals("Улица Подбельского",map.stationNames[0]);
        // The line list holds 14 entries; the last of them, index 13, lists every station (see job
        // 4).
        assertEquals(14,map.lineList.size());
        assertTrue(map.maxX>map.minX&&map.maxY>map.minY);

        // A resume after a pause, as when a call comes in, keeps the screen and what was loaded.
        SplashCanvas splash=app.splashCanvas;
        MIDletBridge.getMIDletAccess(app).pauseApp();
        MIDletBridge.getMIDletAccess(app).startApp();
        // A fixed sleep is used here because nothing is expected to change, so there is no
        // condition to wait for; it gives startApp time to replace objects if it were going to.
        Thread.sleep(400);
        assertSame(splash,app.splashCanvas);
        assertSame(map,app.mainScreen);
        assertSame(map,current());
    }

    @Test
    public void job2KeysBrowseTheMapAndTheViewFollows() throws Exception
    {
        // From station 0, key 9 selects station 1, and two presses of 7 then reach station 18.
        keys(map,"9");
        assertEquals(1,map.selectedStation);
        keys(map,"77");
        assertEquals(18,map.selectedStation);
        keys(map,"#");
        assertEquals(1,map.lineOf(map.selectedStation));
        keys(map,"*");
        assertEquals(18,map.selectedStation);
        map.selectStation(5);
        keys(map,"0");
        assertEquals("Комсомольская",map.stationNames[map.selectedStation]);
        assertEquals(4,map.lineIndex);
        keys(map,"0");
        assertEquals(5,map.selectedStation);
        // With viewTop at minY, each press of 8 moves the view down by 10 and each press of 2
        // moves it up by 10: 88 gives minY+20, then 2 gives minY+10.
        map.viewTop=map.minY;
        keys(map,"88");
        assertEquals(map.minY+20,map.viewTop);
        keys(map,"2");
        assertEquals(map.minY+10,map.viewTop);
        map.selectStation(165);
        map.centerOnSelected();
        // Centering on station 165 leaves its y coordinate within one screen height below viewTop.
        assertTrue(map.stationY[165]-map.viewTop<map.screenHeight);
        // Painting into an off-screen image checks that drawing the moved view completes without
        // an exception.
        map.paint(Image.createImage(map.screenWidth,map.screenHeight).getGraphics());

        // Letters past the Cyrillic block the font holds take the space glyph.
        assertEquals(app.font.measureWidth(" ",1),app.font.measureWidth("\u0450",1));
        app.font.drawText(Image.createImage(20,20).getGraphics(),"\u0472",0,0,false);
    }

    @Test
    public void job3StationInfoShowsTheRecordOrTheNoInfoText() throws Exception
    {
        // Key 5 opens the info alert for the selected station, station 0.
        keys(map,"5");
        waitFor(() -> current()==map.alertDialog);
        assertEquals("Улица Подбельского",map.alertDialog.getTitle());
        // For a station with a record, the alert text is a prefix string followed by the line
        // name; at the transfer station 5 a different prefix is used.
        assertEquals(strings[45]+"Сокольническая",alertText());
        send(map.alertDialog,map.alertDialog.cancelCommand,map.alertDialog);
        waitFor(() -> current()==map);

        map.selectStation(5);
        send(map,map.cmdStationInfo,map);
        assertTrue(alertText().startsWith(strings[46]+"Комсомольская (Кольцевая)"));

        send(map,map.cmdLines,map);
        map.lineList.setSelectedIndex(11,true);
        send(map,List.SELECT_COMMAND,map.lineList);
        map.stationList.setSelectedIndex(2,true);
        send(map,map.cmdStationInfo,map.stationList);
        assertEquals("Бульвар Адмирала Ушакова",map.alertDialog.getTitle());
        // A station without a record shows the string strings[44] on its own.
        assertEquals(strings[44],alertText());
        // The alert remembers the station list as the screen to return to, because the command
        // came from that list.
        assertSame(map.stationList,map.alertDialog.returnDisplayable);
    }

    @Test
    public void job4LineListOpensStationsAndSelectsOnTheMap() throws Exception
    {
        send(map,map.cmdLines,map);
        waitFor(() -> current()==map.lineList);
        map.lineList.setSelectedIndex(5,true);
        send(map,List.SELECT_COMMAND,map.lineList);
        waitFor(() -> current()==map.stationList);
        assertEquals(24,map.stationList.size());
        assertEquals("Медведково",map.stationList.getString(0));
        map.stationList.setSelectedIndex(4,true);
        send(map,map.cmdShowOnMap,map.stationList);
        waitFor(() -> current()==map);
        assertEquals("ВДНХ",map.stationNames[map.selectedStation]);
        assertEquals(5,map.lineIndex);

        // Entry 13 gives the list of all 176 stations in alphabetical order, titled strings[14].
        map.lineList.setSelectedIndex(13,true);
        send(map,List.SELECT_COMMAND,map.lineList);
        assertEquals(strings[14],map.stationList.getTitle());
        assertEquals(176,map.stationList.size());
        assertEquals("Авиамоторная",map.stationList.getString(0));
        assertEquals("Ясенево",map.stationList.getString(175));
    }

    @Test
    public void job5RouteMenuAndKeysSetBothEnds() throws Exception
    {
        send(map,map.cmdRoute,map);
        waitFor(() -> current()==map.routeMenu);
        // Menu entry 0 puts the map into mode 1, stage 1, where the next key 5 takes the selected
        // station as the start.
        pickMenu(0);
        waitFor(() -> current()==map);
        assertEquals(1,map.mode);
        assertEquals(1,map.stage);
        map.selectStation(10);
        keys(map,"5");
        waitFor(() -> current()==map.routeMenu);
        assertEquals(10,map.startStation);
        assertEquals(0,map.mode);
        // After the start is set, the map returns to mode 0 and the menu stays at two entries,
        // because no end has been set yet.
        assertEquals(2,map.routeMenu.size());

        show(map);
        map.selectStation(30);
        keys(map,"3");
        assertEquals(30,map.endStation);
        // Once both ends are set, the menu grows to four entries; key 1 then replaces the start
        // without touching the end.
        assertEquals(4,map.routeMenu.size());
        map.selectStation(12);
        keys(map,"1");
        assertEquals(12,map.startStation);

        // Entry 3 clears both ends and drops the menu back to its two base entries.
        pickMenu(3);
        waitFor(() -> current()==map);
        assertEquals(-1,map.startStation);
        assertEquals(-1,map.endStation);
        assertEquals(2,map.routeMenu.size());
    }

    @Test
    public void job5PickingTheOtherEndShowsAMessageUntilTheNextTick() throws Exception
    {
        map.selectStation(3);
        keys(map,"1");
        // Key 3 on the station that is already the start leaves the end unset and shows message
        // strings[47].
        keys(map,"3");
        assertTrue(map.showMessage);
        assertEquals(strings[47],map.message);
        assertEquals(-1,map.endStation);
        // BlinkTask.run clears showMessage on each 700 ms tick, so this wait ends at the next
        // tick.
        waitFor(() -> !map.showMessage);
        map.selectStation(4);
        keys(map,"3");
        assertEquals(4,map.endStation);
    }

    /** Opens the route form for start and end, sets the departure time and presses OK. */
    static void findRoute(int start,int end,long time) throws Exception
    {
        // The ends are set directly, and the two entries the menu gains when both are set are
        // appended by hand, so entry 2 opens the route form.
        map.startStation=start;
        map.endStation=end;
        map.routeMenu.append(strings[11],null);
        map.routeMenu.append(strings[13],null);
        pickMenu(2);
        waitFor(() -> current()==map.settingsForm);
        map.settingsForm.dateField.setDate(new Date(time));
        send(map.settingsForm,map.settingsForm.okCommand,map.settingsForm);
        // The wait checks the title as well as the screen, because the alert dialog may already be
        // current for another purpose.
        waitFor(() -> current()==map.alertDialog&&map.alertDialog.getTitle().equals(strings[30]));
    }

    @Test
    public void job6RouteSearchShowsTheRouteAndSteps() throws Exception
    {
        // The departure time is 12 h expressed in milliseconds.
        findRoute(0,71,12*3600000L);
        assertEquals(2,map.mode);
        assertEquals(0,map.route[0]);
        assertEquals(71,map.route[map.route.length-1]);
        assertTrue(alertText().startsWith("Время: "));
        assertTrue(alertText().contains("Пересадок: 1"));
        // Once a route exists, the menu holds five entries.
        assertEquals(5,map.routeMenu.size());
        send(map.alertDialog,map.alertDialog.okCommand,map.alertDialog);
        waitFor(() -> current()==map);

        // routeVisible flips on the next BlinkTask tick only while routeActive is true, so seeing
        // it change shows that the route is blinking.
        boolean shown=map.routeVisible;
        waitFor(() -> map.routeVisible!=shown);
        assertTrue(map.routeActive);

        // In route mode, key 9 steps to the next station along the route, and 77 reaches its last
        // station.
        keys(map,"9");
        assertEquals(map.route[1],map.selectedStation);
        keys(map,"77");
        assertEquals(map.route[map.route.length-1],map.selectedStation);
        send(map,map.cmdRouteDetails,map);
        assertEquals(strings[30],map.alertDialog.getTitle());
        show(map);
        // Back leaves route mode, returning to mode 0 and stopping the blinking.
        send(map,map.cmdBack,map);
        assertEquals(0,map.mode);
        assertFalse(map.routeActive);
    }

    @Test
    public void job6SameStartAndEndIsAnError() throws Exception
    {
        map.startStation=7;
        map.endStation=7;
        map.routeMenu.append(strings[11],null);
        map.routeMenu.append(strings[13],null);
        pickMenu(2);
        waitFor(() -> current()==map.alertDialog);
        // When start and end are the same station, an error alert titled strings[31] is shown
        // instead of a route.
        assertEquals(strings[31],map.alertDialog.getTitle());
        assertEquals(strings[32],alertText());
    }

    @Test
    public void job6RouteToStationZeroFromItsNeighbourEndsAtTheStart() throws Exception
    {
        map.startStation=1;
        map.endStation=0;
        // currentTime is set again before each direct computeRoute call, which runs here on the
        // test thread rather than the event thread.
        map.currentTime=new Date(12*3600000L);
        map.computeRoute();
        assertArrayEquals(new short[] {1,0},map.route);
        map.currentTime=new Date(12*3600000L);
        map.startStation=0;
        map.endStation=3;
        map.computeRoute();
        assertArrayEquals(new short[] {0,1,2,3},map.route);
    }

    @Test
    public void job7SettingsAreSavedAndLoaded() throws Exception
    {
        // showScreen fills the form's widgets first, so the selections made next are the ones that
        // saveSettings reads.
        map.settingsForm.showScreen();
        map.settingsForm.periodGroup.setSelectedIndex(1,true);
        map.settingsForm.optionsGroup.setSelectedIndex(0,true);
        map.keyLayout=2;
        map.settingsForm.saveSettings();
        // The fields are overwritten after saving, so the assertions below can only pass if
        // loadSettings restores the saved values: period entry 1 and option entry 0 give
        // preferFastest false and nightMode true.
        map.preferFastest=true;
        map.nightMode=false;
        map.keyLayout=0;
        assertTrue(map.settingsForm.loadSettings());
        assertFalse(map.preferFastest);
        assertTrue(map.nightMode);
        assertEquals(2,map.keyLayout);
        // Night mode is switched off and saved again, so later tests, and later loads in this run,
        // start from day settings.
        map.nightMode=false;
        map.settingsForm.updateWidgets();
        map.settingsForm.saveSettings();
    }

    @Test
    public void job8SearchByNameListsMatchesAndSelects() throws Exception
    {
        InfoCanvas search=map.infoCanvas;
        send(map,map.cmdSearch,map);
        waitFor(() -> current()==search);
        // Three presses of 9 type Ю, and the hint shows the first matching name.
        keys(search,"999");
        assertEquals("Ю",search.inputText.toString());
        assertEquals("Юго-Западная",search.hintText);
        // While a search worker still runs, FIRE starts no second one.
        Field worker=InfoCanvas.class.getDeclaredField("worker");
        worker.setAccessible(true);
        Thread running=new Thread();
        worker.set(search,running);
        // With a worker already set, the FIRE press leaves the field untouched; once the field is
        // cleared, the same press opens the two results.
        press(search,-5);
        assertSame(running,worker.get(search));
        worker.set(search,null);
        press(search,-5);
        waitFor(() -> current()==search.resultList);
        assertEquals(2,search.resultList.size());
        assertEquals("Южная",search.resultList.getString(1));
        search.resultList.setSelectedIndex(1,true);
        send(search,List.SELECT_COMMAND,search.resultList);
        waitFor(() -> current()==map);
        assertEquals("Южная",map.stationNames[map.selectedStation]);

        show(search);
        keys(search,"888");
        // Three presses of 8 produce hint strings[26], and FIRE then stays on the search screen
        // instead of opening a result list.
        assertEquals(strings[26],search.hintText);
        press(search,-5);
        idle(search);
        assertSame(search,current());
        send(search,search.cancelCommand,search);
        waitFor(() -> current()==map);
        // Cancel returns to the map and empties the input.
        assertEquals(0,search.inputText.length());
    }

    @Test
    public void ruleMultiTapEditingAndKeyTables() throws Exception
    {
        InfoCanvas search=map.infoCanvas;
        search.setMode((byte)0);
        // Pressing the same key again keeps cycling the same letter instead of adding one; six
        // presses of 2 end on А.
        keys(search,"222");
        assertEquals("В",search.inputText.toString());
        keys(search,"222");
        assertEquals("А",search.inputText.toString());
        keys(search,"3");
        press(search,-3);
        keys(search,"5");
        // The letter from 5 lands before the one from 3, so the -3 press moved the insertion point
        // back one place.
        assertEquals("АМД",search.inputText.toString());
        press(search,-4);
        keys(search,"*");
        assertEquals("АМ",search.inputText.toString());
        keys(search,"2323232323232323");
        // Two letters plus sixteen more would make 18 characters, but the input stops at 12.
        assertEquals(12,search.inputText.length());

        search.clearInput();
        // On empty input, # steps keyLayout through 0, 1, 2 and back to 0. Layout 1 types Л on key
        // 5; in layout 0, key 0 types a space, and in layout 2 it types a dot.
        keys(search,"#");
        assertEquals(1,map.keyLayout);
        keys(search,"5");
        assertEquals("Л",search.inputText.toString());
        keys(search,"##0");
        assertEquals(0,map.keyLayout);
        assertEquals("Л ",search.inputText.toString());
        keys(search,"##");
        search.clearInput();
        keys(search,"0");
        assertEquals(".",search.inputText.toString());
        keys(search,"#");
        assertEquals(0,map.keyLayout);
    }

    @Test
    public void ruleLetterIndexFindsTheFirstStationOfEachLetter()
    {
        // stationForLetter returns a position in sortedStations, not a station number, and ignores
        // letter case.
        int yu=map.stationForLetter('Ю');
        assertEquals("Юго-Западная",map.stationNames[map.sortedStations[yu]]);
        assertEquals(yu,map.stationForLetter('ю'));
        // Ъ, which begins no station name, maps to the same position as Э. Latin A and Cyrillic А
        // both map to 0.
        assertEquals(map.stationForLetter('Э'),map.stationForLetter('Ъ'));
        assertEquals(0,map.stationForLetter('A'));
        assertEquals(0,map.stationForLetter('А'));
    }

    @Test
    public void ruleTravelTimesFollowTheTimeOfDay()
    {
        map.nightMode=false;
        // At noon the transfer penalty is 60 and stations 0 and 2 are not adjacent, so their entry
        // holds infiniteTime.
        map.updateTravelTimes(new Date(12*3600000L));
        short day=map.travelTimes[0][1];
        assertEquals(60,map.transferPenalty);
        assertEquals(map.infiniteTime,map.travelTimes[0][2]);
        map.updateTravelTimes(new Date(9*3600000L));
        short morning=map.travelTimes[0][1];
        assertEquals(30,map.transferPenalty);
        assertTrue(morning>day);
        map.updateTravelTimes(new Date(18*3600000L));
        assertTrue(map.travelTimes[0][1]>day);
        map.updateTravelTimes(new Date(7*3600000L+1800000L));
        // At 7:30 the time lies halfway between the day and morning values: day+(morning-day)/2.
        assertEquals(day+(morning-day)/2,map.travelTimes[0][1]);
        map.updateTravelTimes(new Date(3*3600000L));
        assertEquals(250,map.transferPenalty);
        // At 0:30 the penalty is 260, against 250 at 3:00.
        map.updateTravelTimes(new Date(1800000L));
        assertEquals(260,map.transferPenalty);
        map.nightMode=true;
        // With nightMode on, 9:00 uses the day travel time and a penalty of 40.
        map.updateTravelTimes(new Date(9*3600000L));
        assertEquals(day,map.travelTimes[0][1]);
        assertEquals(40,map.transferPenalty);
        map.nightMode=false;
    }

    @Test
    public void ruleTransferPenaltyIsAddedOnceAndRemoved()
    {
        map.updateTravelTimes(new Date(12*3600000L));
        short walk=map.travelTimes[5][71];
        short ride=map.travelTimes[0][1];
        // Calling applyTransferPenalty twice adds 5000 to the transfer edge 5 to 71 only once and
        // leaves the ride 0 to 1 unchanged; removing it twice restores the walk and keeps the
        // non-edge infinite.
        map.applyTransferPenalty();
        map.applyTransferPenalty();
        assertEquals(walk+5000,map.travelTimes[5][71]);
        assertEquals(ride,map.travelTimes[0][1]);
        map.removeTransferPenalty();
        map.removeTransferPenalty();
        assertEquals(walk,map.travelTimes[5][71]);
        assertEquals(map.infiniteTime,map.travelTimes[0][2]);
    }

    @Test
    public void ruleTimeAndDescriptionOfARouteWithATransfer()
    {
        map.updateTravelTimes(new Date(12*3600000L));
        map.route=new short[] {4,5,71,72};
        // The total is three legs plus two penalties, showing that the transfer counts the penalty
        // twice.
        int total=map.travelTimes[4][5]+map.travelTimes[5][71]+map.travelTimes[71][72]+2*map.transferPenalty;
        map.nightMode=false;
        map.buildTimeText();
        assertEquals("Время: "+total/60+" мин "+total%60+" с\n",map.timeText);
        map.nightMode=true;
        map.buildTimeText();
        // With nightMode on, the time text is 36 s shorter than the day total.
        total-=36;
        assertEquals("Время: "+total/60+" мин "+total%60+" с\n",map.timeText);
        map.nightMode=false;
        map.buildRouteDescription();
        assertEquals("Пересадок: 1\n__________\nМаршрут: по линии Сокольническая до станции Комсомольская, "
            +"переход на станцию Комсомольская, по линии Кольцевая до станции Проспект Мира",map.routeDetails);
    }

    @Test
    public void job9HelpAndAboutShowTheirTexts() throws Exception
    {
        // Help and About each open the alert with their own title and text strings.
        send(map,map.cmdHelp,map);
        assertEquals(strings[35],map.alertDialog.getTitle());
        assertEquals(strings[37],alertText());
        send(map.alertDialog,map.alertDialog.cancelCommand,map.alertDialog);
        waitFor(() -> current()==map);
        send(map,map.cmdAbout,map);
        assertEquals(strings[36],map.alertDialog.getTitle());
        assertEquals(strings[38],alertText());
    }

    @AfterClass
    public static void job9ExitEndsTheMidlet() throws Exception
    {
        show(map);
        send(map,map.cmdExit,map);
        // Exit ends the MIDlet, so the bridge stops returning this app.
        waitFor(() -> MIDletBridge.getCurrentMIDlet()!=app);
    }
}
