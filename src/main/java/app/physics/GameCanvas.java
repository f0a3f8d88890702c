package app.physics;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.playw.pureRally3d.Mid;

public final class GameCanvas extends FullCanvas
{
    private static int[] bestTimes;
    public PromptDialog dialog = null;
    public static byte state = 0;
    public static byte mode = 0;
    public static byte menuIndex;
    public static byte subScreen = 0;
    public static byte phase = 0;
    public static Image headerIcon;
    public static Image congratsImage;
    public static Image loseImage;
    public static int iconFastRace = 0;
    public static int iconOptions = 1;
    public static int iconHighScores = 2;
    public static int iconMoreGames = 3;
    public static int iconHelp = 4;
    public static int iconAbout = 5;
    public static int iconChampionship = 7;
    public static int iconMultiplayer = 8;
    public Image[] menuIcons;
    public static Image[] carImages;
    public static int carIndex = 0;
    public static Image[] circuitImages;
    public static Image[] trackImages;
    public static int circuitIndex = 0;
    public static byte subState = 0;
    public static int introStep = 0;
    public static byte menuSub = 0;
    private int[] ringRadii = new int[2];
    private int[] ringRadii2 = new int[2];
    public static int flashColor = -16711936;
    public static int[][] ringBuffers = new int[2][];
    public static int[] screenBuffer;
    public static Image zedImage;
    public static int zedX;
    public static int zedY;
    public static int zedHeight;
    public static long animStart;
    public static int animStep = 0;
    public static int blackColor = -16777216;
    public static int ringColor = -6951677;
    public static int ringOffsetX = 30;
    public static int ringOffsetY = 15;
    public static int ringDiameter = 59;
    public static String[] texts;
    public static MultiTapInput keypad = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static AjoFont fontMain;
    public static AjoFont fontAlt;
    public static AjoFont fontNum;
    public static AjoFont fontDefault;
    public static Image topBar;
    public static Image bottomBar;
    public static Image selectBar;
    public static Image selectBarBig;
    public static SpriteSheet arrows;
    public static byte musicId;
    public static int progress = 0;
    public static int progressTotal = 0;
    public static boolean loading = false;
    public static byte softKeys = 0;
    public static final short[][] rowTableMain = {
            {
                1, 10, 11, 12, 13, 14
            }, {
                21, 20
            }, {
                23, 24
            }, Mid.languageItems, {
                25, 26
            }, {
                34, 35
            }, {
                32, 33
            }, {
                2, 2, 2, 2, 2, 2
            }, {
                52, 53
            }, new short[0], new short[0], {
                7, 8
            }, new short[0], new short[0]
        };

    public static final short[][] rowTableSub = {
            new short[0], {
                40, 53, 15
            }, {
                53
            }, Mid.languageItems, {
                25, 26
            }, {
                34, 35
            }, new short[0], new short[0], {
                40, 10, 13, 40, 40, 40
            }
        };

    public static final short[][] rowTableAlt = {
            new short[0], new short[0], new short[0], {
                15, 46
            }, new short[0], {
                40, 10, 13, 40, 40, 40, 40, 40
            }, {
                40, 40, 40, 40, 40, 40, 40, 40
            }
        };

    public static short[] rowIds;
    public static byte[] history;
    public static int historyIndex;
    private int rowPadTop = 0;
    private int rowPadInner = 0;
    public static int[] rowPositions;
    public static int unlockCount;
    public GameState hud;
    public Image[] countdownImages;
    public static byte countdownStep;
    public int bonusTime = 0;
    private static String[] playerNames;
    public boolean introDone = false;
    public Image selectIcon;
    public boolean menuLoaded = false;
    public boolean pauseLoaded = false;
    public Image pauseTopImage;
    public Image pauseBottomImage;
    public boolean frameReady = false;
    public static int arrowOffsetA;
    public static int arrowOffsetB;
    public static int arrowStateA;
    public static int arrowStateB;
    private int rowStyle;
    private int listTop;
    private int listHeight;
    private int rowHeights[];
    private int listContentSize;
    private int rowGap;
    private short rowFlags[];
    private int scrollMode;
    private int pendingScroll = -1;
    private long lastScrollTime;
    private boolean highlightEnabled;
    private static int selectedIndex;
    private int firstVisible;
    private int lastVisible;
    private static int scrollOffset;
    public static long gameTime;
    public static Bundle track;
    private int lastKey = 0;
    public int cheatIndex = 0;
    public boolean cheatOpen = false;
    public char cheatCode[] = {'9', '7', '1', '0', '3'};
    public static boolean running;
    public static boolean frameDirty;
    public static long lastSoundMillis;
    public static long totalFrameTime;
    public static long lastFrameTime;
    public static int frameBudget;
    public long lastTick;
    public long frameDelta;
    public static String[] highscoreTexts;
    public static MenuEntry[] menuEntries;
    public static int menuCount;

    static {
        history = new byte[100];
        historyIndex = -1;
        rowPositions = new int[4];
        unlockCount = 0;
        countdownStep = 0;
        arrowOffsetA = -1;
        arrowOffsetB = -1;
        arrowStateA = -1;
        arrowStateB = -1;
        scrollOffset = -1;
        gameTime = 0L;
        track = null;
        running = false;
        frameDirty = false;
        lastSoundMillis = 0L;
        totalFrameTime = 0L;
    }

    public GameCanvas() {
        animStep = 0;
        subState = 0;
        state = 0;
        menuIndex = 4;
        bestTimes = new int[6];
        unlockCount = 0;
    }

    public static final void collectGarbage() {
      System.gc();
      try {
          Thread.sleep(400L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
    }

    private void repaintFrame() {
      if(loading) {
          repaint();
          serviceRepaints();
          progress++;
        }
    }

    private void loadZed() {
      loading = true;
      progressTotal = 3;
      progress = 0;
      repaintFrame();
      zedImage = ResourceStore.getInstance().getImage("zed.png");
      zedHeight = zedImage.getHeight();
      zedX = 64 - (ringDiameter >> 1);
      zedY = 80 - (zedHeight >> 1);
      repaintFrame();
      loading = false;
    }

    private static void releaseZed() {
      zedImage = null;
      ringBuffers[0] = null;
      ringBuffers[1] = null;
      ringBuffers = null;
      screenBuffer = null;
      collectGarbage();
    }

    public final void releaseMenu() {
      headerIcon = selectIcon;
      menuIcons = null;
      congratsImage = null;
      loseImage = null;
      carImages = null;
      circuitImages = null;
      trackImages = null;
      topBar = null;
      bottomBar = null;
      arrows = null;
      SoundPlayer.getInstance().releaseAll();
      collectGarbage();
      introDone = false;
    }

    private void loadFonts() {
      loading = true;
      progressTotal = 2;
      progress = 0;
      repaintFrame();
      String as[] ={
          "Font.ajofont", "ReflexFont.ajofont", "NumGear.ajofont"
      }
      ;
      ResourceStore.getInstance().preload(as);
      repaintFrame();
      fontMain = AjoFont.load(ResourceStore.getInstance().getBytes("Font.ajofont"));
      fontAlt = AjoFont.load(ResourceStore.getInstance().getBytes("ReflexFont.ajofont"));
      fontNum = AjoFont.load(ResourceStore.getInstance().getBytes("NumGear.ajofont"));
      fontDefault = fontNum;
      fontMain.color = -1;
      fontAlt.color = -1;
      repaintFrame();
      progress = progressTotal;
      repaintFrame();
      loading = false;
    }

    public static void releaseFonts() {
      fontMain = null;
      fontAlt = null;
      collectGarbage();
    }

    private void loadMenu() {
      if(introDone)
          return;
      loading = true;
      progressTotal = 13;
      progress = 0;
      repaintFrame();
      String as[] ={
          "fastrace.png", "options.png", "highscores.png", "moregames.png", "help.png", "about.png", "exit.png", "championship.png", 
          "multiplayer.png"
      }
      ;
      ResourceStore.getInstance().preload(as);
      menuIcons = new Image[as.length];
      for(int i = 0; i < as.length; i++) {
          menuIcons[i] = ResourceStore.getInstance().getImage(as[i]);
          repaintFrame();
          ResourceStore.getInstance().evict(as[i]);
        }

      selectIcon = menuIcons[iconChampionship];
      headerIcon = menuIcons[iconOptions];
      as = (new String[] {
          "barro.png", "ZG_PureRally_3D.mid"
      }
      );
      ResourceStore.getInstance().preload(as);
      repaintFrame();
      topBar = ResourceStore.getInstance().getImage("barro.png");
      bottomBar = ResourceStore.getInstance().getImage("barroinferior.png");
      selectBar = ResourceStore.getInstance().getImage("barraseleccion.png");
      ResourceStore.getInstance().evict("barro.png");
      ResourceStore.getInstance().evict("barroinferior.png");
      ResourceStore.getInstance().evict("barraseleccion.png");
      as = (new String[] {
          "congratulation.png", "YouLose.png"
      }
      );
      ResourceStore.getInstance().preload(as);
      congratsImage = ResourceStore.getInstance().getImage("congratulation.png");
      ResourceStore.getInstance().evict("congratulation.png");
      loseImage = ResourceStore.getInstance().getImage("YouLose.png");
      ResourceStore.getInstance().evict("YouLose.png");
      as = (new String[] {
          "car01.png", "car02.png", "car03.png", "car04.png"
      }
      );
      ResourceStore.getInstance().preload(as);
      carImages = (new Image[] {
          ResourceStore.getInstance().getImage("car01.png"), ResourceStore.getInstance().getImage("car02.png"), ResourceStore.getInstance().getImage("car03.png"), ResourceStore.getInstance().getImage("car04.png")
      }
      );
      ResourceStore.getInstance().evict("car01.png");
      ResourceStore.getInstance().evict("car02.png");
      ResourceStore.getInstance().evict("car03.png");
      ResourceStore.getInstance().evict("car04.png");
      as = (new String[] {
          "circuit1.png", "circuit2.png", "circuit3.png", "circuit4.png", "circuit5.png", "circuit6.png"
      }
      );
      ResourceStore.getInstance().preload(as);
      circuitImages = (new Image[] {
          ResourceStore.getInstance().getImage("circuit1.png"), ResourceStore.getInstance().getImage("circuit2.png"), ResourceStore.getInstance().getImage("circuit3.png"), ResourceStore.getInstance().getImage("circuit4.png"), ResourceStore.getInstance().getImage("circuit5.png"), 
          ResourceStore.getInstance().getImage("circuit6.png")
      }
      );
      ResourceStore.getInstance().evict("circuit1.png");
      ResourceStore.getInstance().evict("circuit2.png");
      ResourceStore.getInstance().evict("circuit3.png");
      ResourceStore.getInstance().evict("circuit4.png");
      ResourceStore.getInstance().evict("circuit5.png");
      ResourceStore.getInstance().evict("circuit6.png");
      as = (new String[] {
          "circuit1.png", "circuit2.png", "circuit3.png", "circuit4.png", "circuit5.png", "circuit6.png", "track1.png", "track2.png", 
          "track3.png", "track4.png", "track5.png", "track6.png"
      }
      );
      ResourceStore.getInstance().preload(as);
      trackImages = (new Image[] {
          ResourceStore.getInstance().getImage("track1.png"), ResourceStore.getInstance().getImage("track2.png"), ResourceStore.getInstance().getImage("track3.png"), ResourceStore.getInstance().getImage("track4.png"), ResourceStore.getInstance().getImage("track5.png"), 
          ResourceStore.getInstance().getImage("track6.png")
      }
      );
      ResourceStore.getInstance().evict("track1.png");
      ResourceStore.getInstance().evict("track2.png");
      ResourceStore.getInstance().evict("track3.png");
      ResourceStore.getInstance().evict("track4.png");
      ResourceStore.getInstance().evict("track5.png");
      ResourceStore.getInstance().evict("track6.png");
      arrows = new SpriteSheet(ResourceStore.getInstance().getBytes("flechas.ajo"), 0);
      repaintFrame();
      musicId = SoundPlayer.getInstance().load("ZG_PureRally_3D.mid");
      ResourceStore.getInstance().evict("ZG_PureRally_3D.mid");
      repaintFrame();
      progress = progressTotal;
      repaintFrame();
      introDone = true;
      loading = false;
    }

    private void loadCountdown() {
      try {
          progress = 0;
          String as[] ={
              "Three", "Two", "One", "Go"
          }
          ;
          countdownImages = new Image[as.length];
          for(int i = 0; i < countdownImages.length; i++) {
              Image image = ResourceStore.getInstance().getImage(new StringBuffer().append(as[i]).append(".png").toString());
              countdownImages[i] = image;
            }

          countdownStep = 0;
          repaintFrame();
        }
        catch(Exception exception) {
          exception.printStackTrace();
        }
    }

    private void loadResults() {
      if(menuLoaded) {
          return;
        } else {
          progressTotal = 5;
          progress = 0;
          repaintFrame();
          String as[] ={
              "barro.png", "ZG_PureRally_3D.mid"
          }
          ;
          ResourceStore.getInstance().preload(as);
          repaintFrame();
          topBar = ResourceStore.getInstance().getImage("barro.png");
          bottomBar = ResourceStore.getInstance().getImage("barroinferior.png");
          selectBarBig = ResourceStore.getInstance().getImage("barraseleccionbig.png");
          ResourceStore.getInstance().evict("barro.png");
          ResourceStore.getInstance().evict("barroinferior.png");
          ResourceStore.getInstance().evict("barraseleccionbig.png");
          arrows = new SpriteSheet(ResourceStore.getInstance().getBytes("flechas.ajo"), 0);
          repaintFrame();
          musicId = SoundPlayer.getInstance().load("ZG_PureRally_3D.mid");
          ResourceStore.getInstance().evict("ZG_PureRally_3D.mid");
          repaintFrame();
          progress = progressTotal;
          repaintFrame();
          menuLoaded = true;
          return;
        }
    }

    private static void releaseResults() {
      topBar = null;
      bottomBar = null;
      selectBarBig = null;
      arrows = null;
      SoundPlayer.getInstance().releaseAll();
      collectGarbage();
    }

    private void loadRace() {
      if(Mid.soundEnabled)
          SoundPlayer.getInstance().stopAll();
      if(pauseLoaded)
          return;
      loading = true;
      progressTotal = 2;
      progress = 0;
      repaintFrame();
      String s[] = {
        "pause.png", "pause_inf.png"
      }
      ;
      ResourceStore.getInstance().preload(s);
      repaintFrame();
      pauseTopImage = ResourceStore.getInstance().getImage(s[0]);
      ResourceStore.getInstance().evict(s[0]);
      repaintFrame();
      pauseBottomImage = ResourceStore.getInstance().getImage(s[1]);
      ResourceStore.getInstance().evict(s[1]);
      repaintFrame();
      loadCountdown();
      hud = new GameState();
      phase = 0;
      progress = progressTotal;
      repaintFrame();
      pauseLoaded = true;
      loading = false;
    }

    public final void releaseRace() {
      GameState.reset();
      hud = null;
      track = null;
      pauseTopImage = null;
      pauseBottomImage = null;
      countdownImages = null;
      collectGarbage();
      pauseLoaded = false;
    }

    // puts the stuck car back on the entry of the tile it is on
    public final void onVehicleStuck() {
      hud.car.placeAt((Checkpoint)GameState.segments.elementAt(GameState.segmentIndex));
    }

    private static void setLanguage(int language) {
      Mid.language = language;
      Mid.saveSettings();
      StringBuffer stringbuffer = new StringBuffer();
      stringbuffer.append("lang");
      stringbuffer.append(Mid.languageCodes[Mid.language]);
      stringbuffer.append(".dat");
      texts = readLines(stringbuffer.toString());
      stringbuffer = new StringBuffer();
      stringbuffer.append("highscores");
      stringbuffer.append(Mid.languageCodes[Mid.language]);
      stringbuffer.append(".dat");
      highscoreTexts = readLines(stringbuffer.toString());
    }

    private static String[] readLines(String s) {
      int i = -1;
      try {
          byte abyte0[] = ResourceStore.getInstance().getBytes(s);
          Vector vector = new Vector();
          ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
          ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
          do {
              i = bytearrayinputstream.read();
              if(i == -1) {
                  if(bytearrayoutputstream.size() > 0)
                      vector.addElement(new String(bytearrayoutputstream.toByteArray(), "UTF-8"));
                  break;
                }
              if(i != 10)
                  bytearrayoutputstream.write(i);
              if(i == 10) {
                  vector.addElement(new String(bytearrayoutputstream.toByteArray(), "UTF-8"));
                  bytearrayoutputstream.reset();
                }
            } while(true);
          String as[] = new String[vector.size()];
          for(i = 0; i < vector.size(); i++) {
              as[i] = (String)vector.elementAt(i);
              as[i] = replace(as[i], "^", "\n");
              if(as[i].endsWith("\r"))
                  as[i] = as[i].substring(0, as[i].length() - 1);
            }
          return as;
        }
        catch(Exception exception) {
          return null;
        }
    }

    private void loadBestTime() {
        DataInputStream datainputstream = Mid.openRecord("sgrr");
        try {
          for(int i = 0; i < 6; i++)
              bestTimes[i] = datainputstream.readInt();
        } catch(Exception exception) {
          for(int j = 0; j < 6; j++)
              bestTimes[j] = 0;
          saveBestTime();
        }
    }

    private static void saveBestTime() {
      try {
          ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
          DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
          if(bestTimes[circuitIndex] <= 0 || bestTimes[circuitIndex] > GameState.raceTimeMs)
              bestTimes[circuitIndex] = GameState.raceTimeMs;
          for(int i = 0; i < 6; i++)
              dataoutputstream.writeInt(bestTimes[i]);
          Mid.saveRecord("sgrr", bytearrayoutputstream);
          dataoutputstream.close();
          bytearrayoutputstream.close();
        }
      catch(Exception exception) {
          exception.printStackTrace();
        }
    }

    private static void loadGame() {
      DataInputStream datainputstream = Mid.openRecord("sgcs");
      try {
          unlockCount = datainputstream.readByte();
          if(unlockCount < 0 || unlockCount > 5)
              throw new IOException("saved circuit out of range");
          GameState.loadScores(datainputstream);
        }
        catch(Exception exception) {
          resetGame();
        }
    }

    private static void saveGame(boolean flag) {
      try {
          ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
          DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
          if(flag)
              unlockCount++;
          dataoutputstream.writeByte(unlockCount);
          GameState.saveScores(dataoutputstream);
          Mid.saveRecord("sgcs", bytearrayoutputstream);
          dataoutputstream.close();
          bytearrayoutputstream.close();
        }catch(Exception exception) {
          exception.printStackTrace();
        }
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
      keypad.clearPending();
      if(state == 3 && phase == 0) {
          phase = 1;
          setGameScreen((byte)1, (byte)1);
        }
    }

    public final void paint(Graphics g) {
      if(!running) {
          g.setColor(0);
          g.fillRect(0, 0, 128, 160);
          return;
        }
      if(loading) {
          drawProgressBar(g);
          return;
        }
      if(dialog != null) {
          dialog.paint(g);
          return;
        }
      switch(state) {
        case 0: // '\0'
          drawIntro(g);
          break;

        case 1: // '\001'
          drawSplashScreen(g);
          break;

        case 2: // '\002'
          drawMainMenu(g);
          break;

        case 3: // '\003'
          if(track != null) {
              hud.render(g);
              drawCountdown(g);
            }
          switch(phase) {
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
              drawPauseOverlay(g);
              break;

            default:
              break;
          }
          break;

        case 4: // '\004'
          drawChampionship(g);
          break;

        case 5: // '\005'
          drawLoadingRace(g);
          break;

        case 6: // '\006'
        default:
          break;

        case 7: // '\007'
          drawQuickRace(g);
          break;
        }
    }

    private void drawIntro(Graphics g) {
      frameReady = false;
      g.setColor(0);
      g.fillRect(0, 0, 128, 160);
      switch(animStep) {
        case 2: // '\002'
          g.drawImage(zedImage, zedX, zedY, 20);
          break;

        case 3: // '\003'
          g.drawImage(zedImage, zedX, zedY, 20);
          drawZedRings(g, 0, gameTime, 0);
          if(gameTime - animStart < 150L)
              g.drawRGB(ringBuffers[0], 0, 70, (zedX + ringOffsetX) - 35, (zedY + ringOffsetY) - 35, 70, 70, true);
          if(gameTime - animStart > 150L) {
              drawZedRings(g, 1, gameTime - 150L, -10);
              if(gameTime - 150L - animStart < 100L)
                  g.drawRGB(ringBuffers[1], 0, 70, (zedX + ringOffsetX) - 35, (zedY + ringOffsetY) - 35, 70, 70, true);
            }
          break;

        case 4: // '\004'
          g.drawImage(zedImage, zedX, zedY, 20);
          break;

        case 1: // '\001'
        case 5: // '\005'
          g.drawImage(zedImage, zedX, zedY, 20);
          g.drawRGB(screenBuffer, 0, ringDiameter, zedX, zedY, ringDiameter, zedHeight, true);
          break;
        }
      frameReady = true;
    }

    private void drawZedRings(Graphics g, int i, long l, int j) {
      int k = (int)(320L * (l - animStart) / 400L);
      k += 10 + j;
      g.setColor(blendColors(ringColor, -k));
      for(int ring = 0; ring < 1; ring++)
          g.drawArc((zedX + ringOffsetX) - (ringRadii[i] >> 1) - (1 - ring), (zedY + ringOffsetY) - (ringRadii[i] >> 1) - (1 - ring), ringRadii[i] + (1 - ring << 1), ringRadii[i] + (1 - ring << 1), 0, 360);
      if(ringRadii2[i] > 0) {
          k = (int)(350L * (l - animStart - 150L) / 200L);
          k += 50 + j;
          g.setColor(blendColors(ringColor, -k));
          for(int ring = 0; ring < 1; ring++)
              g.drawArc((zedX + ringOffsetX) - (ringRadii2[i] >> 1) - (1 - ring), (zedY + ringOffsetY) - (ringRadii2[i] >> 1) - (1 - ring), ringRadii2[i] + (1 - ring << 1), ringRadii2[i] + (1 - ring << 1), 0, 360);
        }
    }

    // Shifts the red, green and blue channels by b, clamped to 0..255; alpha is kept
    private static int blendColors(int a, int b) {
        int red = a & 255;
        int green = (a & 65280) >> 8;
        int blue = (a & 0xff0000) >> 16;
        int alpha = (a & 0xff000000) >> 24;
        red += b;
        green += b;
        blue += b;
        if(red > 255)
            red = 255;
        if(red < 0)
            red = 0;
        if(green > 255)
            green = 255;
        if(green < 0)
            green = 0;
        if(blue > 255)
            blue = 255;
        if(blue < 0)
            blue = 0;
        return (alpha & 255) << 24 | (blue & 255) << 16 | (green & 255) << 8 | red & 255;
    }

    private void drawSplashScreen(Graphics g) {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, 128, 160);
      Image i = ResourceStore.getInstance().getImage("splash.png");
      int y = 80 - (i.getHeight() >> 1);
      g.drawImage(i, 0, y, 20);
      introStep = 1;
      serviceRepaints();
    }

    private void drawMainMenu(Graphics g) {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, 128, 160);
      drawSideBar(g);
      g.setClip(0, 0, 128, 160);
      switch(menuIndex) {
        case 0: // '\0'
          fontMain.drawText(g, texts[menuIndex], 10, 2, 128, 11, 20);
          g.setColor(0xff, 0xa2, 0x34);
          g.fillRoundRect(0, 14, 128, 2, 5, 5);
          int index = selectedIndex;
          if(!Mid.onlineEnabled && selectedIndex >= 2)
              index++;
          headerIcon = menuIcons[index];
          g.drawImage(headerIcon, 128 - headerIcon.getWidth(), 2, 17);
          softKeys = 17;
          break;

        default:
          fontMain.drawText(g, texts[menuIndex], 10, 2, 128, 11, 20);
          g.setColor(0xff, 0xa2, 0x34);
          g.fillRoundRect(0, 14, 128, 2, 5, 5);
          g.drawImage(headerIcon, 128 - headerIcon.getWidth(), 2, 17);
          break;

        case 11: // '\013'
          fontMain.drawText(g, texts[1], 10, 2, 128, 11, 20);
          g.setColor(0xff, 0xa2, 0x34);
          g.fillRoundRect(0, 14, 128, 2, 5, 5);
          int icon;
          if(selectedIndex == 0)
              icon = iconFastRace;
          else
          if(selectedIndex == 1)
              icon = iconChampionship;
          else
              icon = iconMultiplayer;
          headerIcon = menuIcons[icon];
          g.drawImage(headerIcon, 128 - headerIcon.getWidth(), 2, 17);
          softKeys = 5;
          break;

        case 7: // '\007'
          fontMain.drawText(g, texts[11], 10, 2, 128, 11, 20);
          g.setColor(0xff, 0xa2, 0x34);
          g.fillRoundRect(0, 14, 128, 2, 5, 5);
          headerIcon = menuIcons[iconHighScores];
          g.drawImage(headerIcon, 128 - headerIcon.getWidth(), 2, 17);
          softKeys = 5;
          break;

        case 3: // '\003'
          fontMain.drawText(g, Mid.languageTitles[Mid.language], 10, 2, 128, 11, 20);
          g.setColor(0xff, 0xa2, 0x34);
          g.fillRoundRect(0, 14, 128, 2, 5, 5);
          headerIcon = menuIcons[iconOptions];
          g.drawImage(headerIcon, 128 - headerIcon.getWidth(), 2, 17);
          break;

        case 12: // '\f'
          g.drawImage(congratsImage, 64, 80, 3);
          fontMain.drawText(g, texts[8], 10, 2, 128, 11, 20);
          g.setColor(0xff, 0xa2, 0x34);
          g.fillRoundRect(0, 14, 128, 2, 5, 5);
          headerIcon = selectIcon;
          g.drawImage(headerIcon, 128 - headerIcon.getWidth(), 2, 17);
          softKeys = 1;
          break;

        case 13: // '\r'
          g.drawImage(loseImage, 64, 80, 3);
          fontMain.drawText(g, texts[8], 10, 2, 128, 11, 20);
          g.setColor(0xff, 0xa2, 0x34);
          g.fillRoundRect(0, 14, 128, 2, 5, 5);
          headerIcon = selectIcon;
          g.drawImage(headerIcon, 128 - headerIcon.getWidth(), 2, 17);
          softKeys = 1;
          break;
        }
      drawList(g);
      drawSoftKeys(g, softKeys);
    }

    private void drawChampionship(Graphics g) {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, 128, 160);
      switch(subScreen) {
        case 0: // '\0'
          g.drawImage(carImages[carIndex], 64, 80, 3);
          drawSideBar(g);
          g.setClip(0, 0, 128, 160);
          fontMain.drawText(g, texts[16], 10, 2, 128, 11, 20);
          g.setColor(0xff, 0xa2, 0x34);
          g.fillRoundRect(0, 14, 128, 2, 5, 5);
          g.drawImage(headerIcon, 128 - headerIcon.getWidth(), 2, 17);
          if(arrowStateA == -1) {
              arrows.drawFrameSequence(g, 4, 72, 160 - bottomBar.getHeight(), (byte)0);
            } else {
              arrowOffsetA += 40;
              arrowStateA = arrows.drawNumber(g, 2, arrowOffsetA, 72, 160 - bottomBar.getHeight(), (byte)0, false);
            }
          if(arrowStateB == -1) {
              arrows.drawFrameSequence(g, 6, 46, 160 - bottomBar.getHeight(), (byte)0);
            } else {
              arrowOffsetB += 40;
              arrowStateB = arrows.drawNumber(g, 3, arrowOffsetB, 46, 160 - bottomBar.getHeight(), (byte)0, false);
            }
          softKeys = 5;
          drawSoftKeys(g, softKeys);
          return;

        case 1: // '\001'
          Image image = circuitImages[unlockCount];
          g.drawImage(image, image.getWidth() / 2, 80, 3);
          Image image2 = trackImages[unlockCount];
          g.drawImage(image2, 128 - image2.getWidth(), 80, 6);
          drawSideBar(g);
          g.setClip(0, 0, 128, 160);
          g.setColor(0xff, 0xa2, 0x34);
          g.fillRoundRect(0, 14, 128, 2, 5, 5);
          g.drawImage(headerIcon, 128 - headerIcon.getWidth(), 2, 17);
          softKeys = 5;
          drawSoftKeys(g, softKeys);
          return;

        case 3: // '\003'
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, 128, 160);
          drawSideBar(g);
          g.setClip(0, 0, 128, 160);
          fontMain.drawText(g, texts[47], 10, 2, 128, 11, 20);
          break;

        case 4: // '\004'
        case 5: // '\005'
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, 128, 160);
          drawSideBar(g);
          fontMain.drawText(g, texts[18], 10, 2, 128, 11, 20);
          break;

        case 6: // '\006'
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, 128, 160);
          drawSideBar(g);
          fontMain.drawText(g, texts[18], 10, 2, 128, 11, 20);
          break;

        default:
          drawSoftKeys(g, softKeys);
          return;
        }
      g.setColor(0xff, 0xa2, 0x34);
      g.fillRoundRect(0, 14, 128, 2, 5, 5);
      headerIcon = selectIcon;
      g.drawImage(headerIcon, 128 - headerIcon.getWidth(), 2, 17);
      drawList(g);
      softKeys = 1;
      drawSoftKeys(g, softKeys);
    }

    private void drawQuickRace(Graphics g) {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, 128, 160);
      switch(subScreen) {
        case 0: // '\0'
          g.drawImage(carImages[carIndex], 64, 80, 3);
          drawSideBar(g);
          g.setClip(0, 0, 128, 160);
          fontMain.drawText(g, texts[16], 10, 2, 128, 11, 20);
          g.setColor(0xff, 0xa2, 0x34);
          g.fillRoundRect(0, 14, 128, 2, 5, 5);
          g.drawImage(headerIcon, 128 - headerIcon.getWidth(), 2, 17);
          if(arrowStateA == -1) {
              arrows.drawFrameSequence(g, 4, 72, 160 - bottomBar.getHeight(), (byte)0);
            } else {
              arrowOffsetA += 40;
              arrowStateA = arrows.drawNumber(g, 2, arrowOffsetA, 72, 160 - bottomBar.getHeight(), (byte)0, false);
            }
          if(arrowStateB == -1) {
              arrows.drawFrameSequence(g, 6, 46, 160 - bottomBar.getHeight(), (byte)0);
            } else {
              arrowOffsetB += 40;
              arrowStateB = arrows.drawNumber(g, 3, arrowOffsetB, 46, 160 - bottomBar.getHeight(), (byte)0, false);
            }
          softKeys = 5;
          drawSoftKeys(g, softKeys);
          return;

        case 1: // '\001'
          Image image = circuitImages[circuitIndex];
          g.drawImage(image, image.getWidth() / 2, 80, 3);
          Image image2 = trackImages[circuitIndex];
          g.drawImage(image2, 128 - image2.getWidth(), 80, 6);
          drawSideBar(g);
          g.setClip(0, 0, 128, 160);
          fontMain.drawText(g, texts[17], 10, 2, 128, 11, 20);
          g.setColor(0xff, 0xa2, 0x34);
          g.fillRoundRect(0, 14, 128, 2, 5, 5);
          g.drawImage(headerIcon, 128 - headerIcon.getWidth(), 2, 17);
          if(bestTimes[circuitIndex] != 0)
              fontAlt.drawString(g, (new StringBuffer()).append("BEST: ").append(GameState.formatMillis(bestTimes[circuitIndex])).toString(), 5, 160 - bottomBar.getHeight() - 20, 20);
          else
              fontAlt.drawString(g, "BEST: --:--:--", 5, 160 - bottomBar.getHeight() - 20, 20);
          if(arrowStateA == -1) {
              arrows.drawFrameSequence(g, 4, 72, 160 - bottomBar.getHeight(), (byte)0);
            } else {
              arrowOffsetA += 40;
              arrowStateA = arrows.drawNumber(g, 2, arrowOffsetA, 72, 160 - bottomBar.getHeight(), (byte)0, false);
            }
          if(arrowStateB == -1) {
              arrows.drawFrameSequence(g, 6, 46, 160 - bottomBar.getHeight(), (byte)0);
            } else {
              arrowOffsetB += 40;
              arrowStateB = arrows.drawNumber(g, 3, arrowOffsetB, 46, 160 - bottomBar.getHeight(), (byte)0, false);
            }
          softKeys = 5;
          drawSoftKeys(g, softKeys);
          return;

        case 3: // '\003'
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, 128, 160);
          drawSideBar(g);
          g.setClip(0, 0, 128, 160);
          fontMain.drawText(g, texts[47], 10, 2, 128, 11, 20);
          break;

        case 4: // '\004'
        case 5: // '\005'
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, 128, 160);
          drawSideBar(g);
          fontMain.drawText(g, texts[18], 10, 2, 128, 11, 20);
          break;

        case 6: // '\006'
          g.setColor(255, 255, 255);
          g.fillRect(0, 0, 128, 160);
          drawSideBar(g);
          fontMain.drawText(g, texts[18], 10, 2, 128, 11, 20);
          break;

        default:
          drawSoftKeys(g, softKeys);
          return;
        }
      g.setColor(0xff, 0xa2, 0x34);
      g.fillRoundRect(0, 14, 128, 2, 5, 5);
      headerIcon = selectIcon;
      g.drawImage(headerIcon, 128 - headerIcon.getWidth(), 2, 17);
      drawList(g);
      softKeys = 1;
      drawSoftKeys(g, softKeys);
    }

    private static void drawLoadingRace(Graphics g) {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, 128, 160);
      g.setClip(0, 0, 128, 160);
      fontMain.drawString(g, texts[29], 64, 160 - bottomBar.getHeight(), 17);
      loading = true;
    }

    private void drawPauseOverlay(Graphics g) {
      switch(phase) {
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
          int i = rowPositions[1] - 17;
          int j = rowPositions[3];
          g.setColor(0xffffff);
          g.fillRect(0, i, 128, j);
          g.drawImage(pauseTopImage, 0, i, 36);
          g.drawImage(pauseBottomImage, 0, i + j, 20);
          drawList(g);
          drawSoftKeys(g, softKeys);
          break;

        default:
          break;
        }
    }

    private void drawCountdown(Graphics g) {
        switch(countdownStep) {
        case 0:
        case 1:
        case 2:
        case 3:
          g.drawImage(countdownImages[countdownStep], 64, 40, 17);
          if(gameTime > 1000L) {
              countdownStep++;
              gameTime = 0L;
            }
          break;

        default:
          break;
        }
    }

    public static void drawSideBar(Graphics g) {
      g.drawImage(topBar, 0, 0, 20);
      g.drawImage(bottomBar, 0, 160 - bottomBar.getHeight(), 20);
    }

    public static void drawSoftKeys(Graphics g, int i) {
      fontMain.setStyle(0);
      if((i & 1) == 1)
          fontMain.drawString(g, texts[42], 2, 155, 6);
      if((i & 2) == 2)
          fontMain.drawString(g, texts[43], 126, 155, 10);
      else
      if((i & 4) == 4)
          fontMain.drawString(g, texts[44], 126, 155, 10);
      else
      if((i & 8) == 8)
          fontMain.drawString(g, texts[45], 126, 155, 10);
      else
      if((i & 0x10) == 16)
          fontMain.drawString(g, texts[15], 126, 155, 10);
    }

    private static void drawProgressBar(Graphics g) {
      g.setColor(-26368);
      g.fillRect(4, 154, 120, 4);
      g.setColor(-16777216);
      g.fillRect(5, 155, 118, 2);
      g.setColor(-26368);
      g.fillRect(5, 155, (progress * 118) / progressTotal, 2);
    }

    private void setupList(int rowStyle, int setupData[], int rows, int rowHeight, int rowGap, boolean padRows, int scrollMode, short rowFlags[])
    {
      setupList(rowStyle, setupData, rows, rowHeight, rowGap, padRows, scrollMode, 0, -1, rowFlags);
    }

    private void setupList(int rowStyle, int rowPositions[], int rows, int rowHeight, int rowGap, boolean padRows, int scrollMode, int selectedIndex, int selectedOffset, short rowFlags[])
    {
      int rowHeights[] = new int[rows];
      for(int i = 0; i < rowHeights.length; i++)
          rowHeights[i] = rowHeight;
      setupList(rowStyle, rowPositions, rowHeights, rowGap, padRows, scrollMode, selectedIndex, selectedOffset, rowFlags);
    }

    private void setupList(int rowStyle, int rowPositions[], int rowHeights[], int rowGap, boolean padRows, int scrollMode, short rowFlags[])
    {
      setupList(rowStyle, rowPositions, rowHeights, rowGap, padRows, scrollMode, 0, -1, rowFlags);
    }

    private void setupList(int rowStyle, int rowPositions[], int rowHeights[], int rowGap, boolean padRows, int scrollMode, int selectedIndex, int selectedOffset, short rowFlags[])
    {
      listTop = rowPositions[1] + rowPadTop;
      listHeight = rowPositions[3] - (rowPadTop << 1);
      this.rowFlags = rowFlags;
      this.rowStyle = rowStyle;
      if(this.rowFlags != null) {
          listTop += rowPadInner;
          listHeight -= rowPadInner << 1;
        }
      this.rowHeights = rowHeights;
      this.rowGap = rowGap;
      this.scrollMode = scrollMode;
      highlightEnabled = true;
      if(this.scrollMode == 1)
          highlightEnabled = false;
      GameCanvas.selectedIndex = selectedIndex;
      firstVisible = 0;
      scrollOffset = selectedOffset;
      listContentSize = sumHeights(this.rowHeights.length - 1, true);
      int itemHeight = this.rowHeights[0];
      boolean uniformItems = true;
      for(int i = 1; i < this.rowHeights.length && uniformItems; i++)
        if(itemHeight != this.rowHeights[i])
          uniformItems = false;

      if(listContentSize <= listHeight) {
          scrollOffset = listTop + (listHeight - listContentSize >> 1);
          if(state != 3)
              scrollOffset += 0;
          else
              scrollOffset += 0;
        } else {
          if(padRows && uniformItems) {
              int contentPagerSize = listHeight;
              int rowCount = listHeight / (this.rowHeights[0] + rowGap);
              int visibleViewHeight = rowCount * (this.rowHeights[0] + rowGap);
              if(visibleViewHeight + this.rowHeights[0] <= contentPagerSize)
                  visibleViewHeight += this.rowHeights[0];
              else
                  visibleViewHeight -= rowGap;
              listTop += contentPagerSize - visibleViewHeight >> 1;
              listHeight = visibleViewHeight;
            }
          if(scrollOffset == -1)
              scrollOffset = listTop - sumHeights(firstVisible - 1, true);
        }
      updateVisibleRange();
    }

    private void updateVisibleRange() {
        firstVisible = -1;
        lastVisible = rowHeights.length - 1;
        int scrollPosition = scrollOffset;
        for(int i = 0; i < rowHeights.length; i++) {
            if(firstVisible == -1 && (scrollPosition + rowHeights[i]) > listTop)
                firstVisible = i;
            if(scrollPosition >= listTop + listHeight) {
                lastVisible = i - 1;
                return;
            }
            scrollPosition += rowHeights[i] + rowGap;
        }
    }

    private int sumHeights(int maxCount, boolean includeGap) {
        int sum = 0;
        for(int i = 0; i <= maxCount && i < rowHeights.length; i++) {
            sum += rowHeights[i];
            if(i < rowHeights.length - 1 && (includeGap || i < maxCount))
                sum += rowGap;
        }
        return sum;
    }

    private void updateTouchScroll() {
        if(pendingScroll == -1)
            return;
        if((scrollMode == 0 && gameTime - lastScrollTime > 400L) || scrollMode == 1)
            scrollBy(pendingScroll);
    }

    private void scrollBy(int direction) {
        lastScrollTime = gameTime;
        pendingScroll = direction;
        if(scrollMode == 0) {
            if(pendingScroll == 0) {
                if(selectedIndex < rowHeights.length - 1)
                    selectedIndex++;
                if(listContentSize <= listHeight || selectedIndex < lastVisible) {
                    if(selectedIndex < lastVisible - 1 || (scrollOffset + sumHeights(lastVisible, false)) <= listTop + listHeight)
                        return;
                } else {
                    lastVisible = selectedIndex + 1;
                    if(lastVisible > rowHeights.length - 1)
                        lastVisible = rowHeights.length - 1;
                }
                scrollOffset = (listTop + listHeight) - sumHeights(lastVisible, false);
                int minStart = sumHeights(selectedIndex - 1, true);
                if(scrollOffset + minStart < listTop)
                    scrollOffset = listTop - minStart;
                if(scrollOffset > listTop)
                    scrollOffset = listTop;
            } else
            if(pendingScroll == 1) {
                if(selectedIndex > 0)
                    selectedIndex--;
                if(listContentSize <= listHeight || selectedIndex > firstVisible) {
                    if(selectedIndex != firstVisible + 1 || (scrollOffset + sumHeights(firstVisible - 1, false)) >= listTop)
                        return;
                } else {
                    firstVisible = selectedIndex - 1;
                    if(firstVisible < 0)
                        firstVisible = 0;
                }
                scrollOffset = listTop - sumHeights(firstVisible - 1, true);
                int maxStart = sumHeights(selectedIndex, false);
                if(scrollOffset + maxStart > listTop + listHeight)
                    scrollOffset = (listTop + listHeight) - maxStart;
                if(scrollOffset + listContentSize < listTop + listHeight)
                    scrollOffset = listTop;
            }
        } else
        if(scrollMode == 1) {
            if(pendingScroll == 0) {
                scrollOffset -= 2;
                if(scrollOffset + listContentSize < listTop + listHeight)
                    scrollOffset = (listTop + listHeight) - listContentSize;
            } else
            if(pendingScroll == 1) {
                scrollOffset += 2;
                if(scrollOffset > listTop)
                    scrollOffset = listTop;
            }
        }
        updateVisibleRange();
    }

    private void drawList(Graphics g) {
        int curRowY = scrollOffset;
        for(int i = 0; i < firstVisible; i++)
            curRowY += rowHeights[i] + rowGap;
        for(int i = firstVisible; i <= lastVisible; i++) {
            drawRow(g, i, curRowY, rowHeights[i] + rowGap + 2, highlightEnabled ? i == selectedIndex : false);
            curRowY += rowHeights[i] + rowGap;
        }
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
    }

    private void drawRow(Graphics g, int index, int curRowY, int rowHeight, boolean selectionState)
    {
      switch(rowStyle) {
      case 0:
        if((state == 4 || state == 7) && subState == 2 && (menuSub == 5 || menuSub == 6))
            selectionState = findPlayerIndex() - 1 == index;
        drawMenuRow(g, index, curRowY, rowHeight, selectionState);
        return;

      case 1:
        drawScoreRow(g, index, curRowY + 3);
        break;

      default:
        break;
      }
    }

    private void drawScoreRow(Graphics g, int rowIndex, int y) {
        fontMain.setStyle(1);
        if(menuCount >= 6 && rowIndex == 5) {
            fontMain.drawString(g, "...", 54, y - fontMain.height, 20);
          } else
        if(menuCount >= 6 && rowIndex == 6) {
            g.setColor(16750848);
            g.fillRoundRect(-5, y - fontMain.height / 2, 128, (fontMain.height * 2) + 6, 5, 5);
            fontMain.drawString(g, (new StringBuffer()).append(menuEntries[5].value).append("").toString(), 8, y - fontMain.height / 2, 20);
            fontMain.drawString(g, (new StringBuffer()).append(menuEntries[5].text).append("").toString(), 48, y - fontMain.height / 2, 20);
            fontMain.drawString(g, menuEntries[5].caption, 8, y + fontMain.height / 2, 20);
            fontMain.drawString(g, (new StringBuffer()).append(menuEntries[5].extra).append("").toString(), 48, y + fontMain.height / 2, 20);
          } else {
            if(menuCount == rowIndex + 1) {
                g.setColor(16750848);
                g.fillRoundRect(-5, y - fontMain.height / 2, 128, (fontMain.height * 2) + 6, 5, 5);
              }
            fontMain.drawString(g, (new StringBuffer()).append(menuEntries[rowIndex].value).append("").toString(), 8, y - fontMain.height / 2, 20);
            fontMain.drawString(g, (new StringBuffer()).append(menuEntries[rowIndex].text).append("").toString(), 48, y - fontMain.height / 2, 20);
            fontMain.drawString(g, menuEntries[rowIndex].caption, 8, y + fontMain.height / 2, 20);
            fontMain.drawString(g, (new StringBuffer()).append(menuEntries[rowIndex].extra).append("").toString(), 48, y + fontMain.height / 2, 20);
          }
        g.setColor(0x11111111);
        g.drawLine(12, y + rowHeights[rowIndex] - 2, 116, y + rowHeights[rowIndex] - 2);
    }

    private void drawMenuRow(Graphics g, int index, int y, int rowHeight, boolean selectionState)
    {
      if(rowIds.length == 0)
          return;
      if(selectionState) {
          g.setColor(16750848);
          if(state != 4 && state != 7 || subState != 2) {
              g.drawImage(selectBar, 0, y + 2 - rowHeight, 20);
            } else {
              switch(menuSub) {
              case 5:
                g.drawImage(selectBarBig, 0, y + 7, 20);
                break;

              case 6:
                g.drawImage(selectBarBig, 0, y + 2, 20);
                break;

              default:
                break;
              }
            }
        }
      fontMain.setStyle(1);
      if(((state == 4 || state == 7) && subState == 2) || (state != 2 && lastKey == 32)) {
          AjoFont font = fontAlt;
          if(selectionState)
              font = fontMain;
          if(menuSub != 6)
              font.drawText(g, playerNames[index], 2, y + rowHeight, 168, 60, 36);
          else
              font.drawText(g, (new StringBuffer()).append(playerNames[index]).append(" PTS").toString(), 2, y + rowHeight, 168, 60, 36);
        } else {
        switch(menuIndex) {
        case 3:
          if(selectedIndex == index)
              fontMain.drawText(g, Mid.languageNames[rowIds[index]], 2, y, 168, 10, 36);
          else
              fontAlt.drawText(g, Mid.languageNames[rowIds[index]], 2, y, 168, 10, 36);
          break;

        default:
          if(selectedIndex == index)
              fontMain.drawText(g, texts[rowIds[index]], 2, y, 168, 10, 36);
          else
              fontAlt.drawText(g, texts[rowIds[index]], 2, y, 168, 10, 36);
          break;
        }
        }
    }

    private void tick() {
        if(state != 3 || phase == 0)
            gameTime += 40L;
        drainKeys();
        switch(state) {
        case 0:
          updateIntro();
          return;

        case 1:
          updateSplash();
          return;

        case 2:
          updateMenu();
          playSoundThrottled(musicId, 30000);
          return;

        case 3:
          switch(subState) {
          case 0:
            if(track == null) {
                StringBuffer sb;
                int trackId;
                if(mode == 0) {
                    sb = new StringBuffer().append("circuit");
                    trackId = unlockCount;
                } else {
                    sb = new StringBuffer().append("circuit");
                    trackId = circuitIndex;
                }
                track = TrackLoader.loadTrack(sb.append(trackId + 1).append(".map").toString());
                hud.setRaceData(track);
                gameTime = 0L;
                phase = 0;
            }
            hud.update();
            updateMenu();
            return;

          case 2:
            menuLoaded = false;
            state = mode == 0 ? (byte)4 : (byte)7;
            subScreen = 4;
            playerNames = GameState.getTimeRanking();
            releaseRace();
            track = null;
            loadResults();
            setMenuScreen((byte)5, (byte)1);
            return;

          default:
            return;
          }

        case 5:
          updateLoadingRace();
          return;

        default:
          return;
        }
    }

    private static void setFrameStep(int i) {
        animStart = gameTime;
        animStep += i;
    }

    private void updateIntro() {
        switch(animStep) {
        default:
          break;

        case 0:
          loadZed();
          allocScreenBuffer();
          allocRingBuffers();
          ringRadii[0] = 4;
          ringRadii[1] = 4;
          setFrameStep(1);
          return;

        case 1:
          if(frameReady && gameTime - animStart < 1000L) {
              int i = (int)(255L * (gameTime - animStart) / 1000L);
              if(i > 255)
                  i = 255;
              i = 255 - i;
              i = (i << 24) | (blackColor & 0xffffff);
              fillBuffer(i);
              return;
            }
          if(frameReady && gameTime - animStart > 1000L) {
              setFrameStep(1);
              return;
            }
          break;

        case 2:
          if(frameReady && gameTime - animStart > 100L) {
              setFrameStep(1);
              return;
            }
          break;

        case 3:
          if(frameReady && gameTime - animStart < 550L) {
              if(frameReady && gameTime - animStart < 400L) {
                  ringRadii[0] = 4 + (int)(118L * (gameTime - animStart) / 400L);
                  if(gameTime - animStart > 150L)
                      ringRadii2[0] = 4 + (int)(128L * (gameTime - animStart - 150L) / 250L);
                  else
                      buildRing(0, gameTime);
                }
              if(frameReady && gameTime - animStart > 150L) {
                  ringRadii[1] = 4 + (int)(118L * (gameTime - animStart - 150L) / 400L);
                  if(gameTime - 150L - animStart > 150L) {
                      ringRadii2[1] = 4 + (int)(128L * (gameTime - animStart - 150L - 150L) / 250L);
                      return;
                    }
                  buildRing(1, gameTime - 150L);
                  return;
                }
              break;
            }
          if(frameReady && gameTime - animStart > 400L)
              setFrameStep(1);
          return;

        case 4:
          if(frameReady && gameTime - animStart > 1000L) {
              setFrameStep(1);
              return;
            }
          break;

        case 5:
          if(frameReady && gameTime - animStart < 100L) {
              int i = (int)(255L * (gameTime - animStart) / 100L);
              if(i > 255)
                  i = 255;
              i = (i << 24) | (blackColor & 0xffffff);
              fillBuffer(i);
              return;
            }
          if(frameReady && gameTime - animStart > 100L) {
              setFrameStep(1);
              return;
            }
          break;

        case 6:
          if(frameReady && gameTime - animStart > 1000L) {
              setFrameStep(1);
              return;
            }
          break;

        case 7:
          releaseZed();
          loadFonts();
          loadMenu();
          state = 2;
          if(Mid.language != -1) {
              setLanguage(Mid.language);
              setScreen((byte)4, (byte)1);
            } else {
              Mid.language = 0;
              setLanguage(Mid.language);
              setScreen((byte)3, (byte)1);
            }
          break;
        }
    }

    private static void buildRing(int ringIndex, long time) {
      int alpha = (int)(150L * (time - animStart) / 150L);
      int radius = (int)(35L * (time - animStart) / 150L);
      if(alpha > 255)
          alpha = 255;
      int argb = blendColors(flashColor, alpha);
      alpha = 200 - alpha;
      for(int y = 0; y < 70; y++) {
          for(int x = 0; x < 70; x++) {
              int dist = (x - 35) * (x - 35) + (y - 35) * (y - 35);
              if(dist < radius * radius) {
                  int a = 255 - 255 * dist / (radius * radius);
                  a += alpha;
                  a /= 2;
                  if(a > 255)
                      a = 255;
                  ringBuffers[ringIndex][y * 70 + x] = (a << 24) | (argb & 0xffffff);
                }
            }
        }

    }

    private static void allocRingBuffers() {
        ringBuffers[0] = new int[70 * 70];
        ringBuffers[1] = new int[70 * 70];
    }

    private void allocScreenBuffer() {
        screenBuffer = new int[zedHeight * ringDiameter];
        fillBuffer(blackColor);
    }

    private static void fillBuffer(int color) {
        for(int k = 0; k < ringDiameter; k++)
            screenBuffer[k] = color;

        for(int l = 1; l < zedHeight; l++)
            System.arraycopy(screenBuffer, 0, screenBuffer, l * ringDiameter, ringDiameter);
    }

    private void updateSplash() {
        switch(introStep) {
        case 1:
          releaseZed();
          loadFonts();
          loadMenu();
          if(Mid.language != -1) {
              setLanguage(Mid.language);
              setScreen((byte)4, (byte)1);
          } else {
              Mid.language = 4;
              setLanguage(Mid.language);
              setScreen((byte)3, (byte)1);
          }
          state = 2;
          gameTime = 0L;
          break;

        default:
          break;
        }
    }

    private void updateLoadingRace() {
        if(loading) {
            releaseMenu();
            loadRace();
            state = 3;
            loading = false;
            subState = 0;
        }
    }

    private void updateMenu() {
        updateTouchScroll();
    }

    private void setScreen(byte screenId, byte softKeyMask)
    {
      if(screenId == 0)
          historyIndex = -1;
      if(screenId != menuIndex && (softKeyMask & 4) == 4)
        pushScreenState();
      switch(state) {
      case 2:
          menuIndex = screenId;
        break;

      default:
        break;
      }
      softKeys = softKeyMask;
      reset();
      if(rowIds.length > 0)
        setupList(0, rowPositions, rowIds.length, fontMain.height, 8, true, 0, null);
    }

    private void setGameScreen(byte screenId, byte softKeyMask) {
        if(screenId == 1)
            historyIndex = -1;
        if((screenId != menuSub || screenId != phase) && (softKeyMask & 4) == 4) {
            if(menuSub == 1 || phase == 1)
                historyIndex++;
            pushScreenState();
          }
        menuSub = screenId;
        phase = screenId;
        softKeys = softKeyMask;
        reset();
        setupList(0, rowPositions, rowIds.length, fontMain.height, 8, true, 0, null);
    }

    private void setMenuScreen(byte screenId, byte softKeyMask)
    {
        if(screenId == 1)
          historyIndex = -1;
        if(screenId != menuSub && (softKeyMask & 4) == 4) {
            if(menuSub == 1)
              historyIndex++;
            pushScreenState();
        }
      menuSub = screenId;
      softKeys = softKeyMask;
      reset();
      int lineGap = 0;
      switch(screenId) {
      case 5:
        lineGap = fontMain.height * 3 + 10;
        break;

      case 6:
        lineGap = fontMain.height * 3 - 12;
        break;

      default:
        break;
      }
      setupList(0, rowPositions, rowIds.length, lineGap, 15, true, 0, null);
    }

    private void setEntryScreen(byte screenId, byte i1, boolean flag) {
        if(menuEntries.length == 0)
            return; // an empty table has no rows for setupList
        pushScreenState();
        menuIndex = screenId;
        softKeys = i1;
        rowPositions[0] = 0;
        rowPositions[1] = 38;
        rowPositions[2] = 128;
        rowPositions[3] = 122;
        int listHeight;
        if(flag) {
            listHeight = menuEntries.length;
        } else
        if(menuCount <= 4) {
            listHeight = 5;
            if(listHeight > menuEntries.length)
                listHeight = menuEntries.length;
        } else {
            if(menuCount == 5)
                listHeight = 6;
            else
                listHeight = 7;
        }
        int rowHeight = fontMain.height * 2;
        int rowHeights[] = new int[listHeight];
        for(int i = 0; i < listHeight; i++)
            if(i == 5 && listHeight >= 7)
                rowHeights[i] = rowHeight / 4;
            else
                rowHeights[i] = rowHeight;
        setupList(1, rowPositions, rowHeights, 8, true, 0, null);
    }

    private void setSelectScreen(byte screenId, byte softKeyMask) {
        if(screenId == 1)
            historyIndex = -1;
        if(screenId != menuSub && (softKeyMask & 4) == 4) {
            if(menuSub == 1)
                historyIndex++;
            pushScreenState();
        }
        menuSub = screenId;
        softKeys = softKeyMask;
        reset();
        setupList(0, rowPositions, rowIds.length, fontMain.height, 8, true, 0, null);
    }

    private void popScreenState() {
        int i = historyIndex * 10;
        switch(state) {
        case 2:
          menuIndex = history[i];
          break;

        case 3:
          phase = history[i];
          menuSub = history[i];
          break;

        default:
          break;
        }
        i++;
        softKeys = history[i];
        i++;
        selectedIndex = readInt(history, i);
        scrollOffset = readInt(history, i + 4);
        historyIndex--;
        reset();
        setupList(0, rowPositions, rowIds.length, fontMain.height, 8, true, 0, selectedIndex, scrollOffset, null);
    }

    private static void reset() {
        switch(state) {
        case 2: // '\002'
          if(menuIndex == 3)
              rowIds = Mid.languageItems;
          else
              rowIds = rowTableMain[menuIndex];
          break;

        case 3: // '\003'
          rowIds = rowTableSub[menuSub];
          break;

        case 4: // '\004'
        case 7: // '\007'
          rowIds = rowTableAlt[menuSub];
          break;

        default:
          rowIds = rowTableMain[menuIndex];
          break;
        }
      switch(state) {
      case 2:
          rowPositions[0] = 0;
          rowPositions[1] = 58;
          rowPositions[2] = 128;
          rowPositions[3] = 92;
        break;

      case 3: // '\003'
          rowPositions[0] = 0;
          rowPositions[1] = 58;
          rowPositions[2] = 128;
          rowPositions[3] = 92;
        break;

      case 4:
      case 7:
          rowPositions[0] = 0;
          rowPositions[1] = 49;
          rowPositions[2] = 128;
          rowPositions[3] = 92;
        break;

      default:
          rowPositions[0] = 0;
          rowPositions[1] = 58 + topBar.getHeight() / 2;
          rowPositions[2] = 128;
          rowPositions[3] = 92 - bottomBar.getHeight() - 10;
        break;
      }
    }

    // Each history slot is 10 bytes: screen id, soft keys, selected index, scroll offset
    private static void pushScreenState() {
        if(historyIndex >= 9)
            return;
        historyIndex++;
        int i = historyIndex * 10;
        byte byte0;
        if(state == 3)
            byte0 = menuSub;
        else
            byte0 = menuIndex;
        history[i] = byte0;
        i++;
        history[i] = softKeys;
        i++;
        writeInt(history, i, selectedIndex);
        writeInt(history, i + 4, scrollOffset);
    }

    private static void writeInt(byte abyte0[], int i, int value) {
        abyte0[i]   = (byte)((value & -16777216) >> 24);
        abyte0[i+1] = (byte)((value & 16711680) >> 16);
        abyte0[i+2] = (byte)((value & 65280) >> 8);
        abyte0[i+3] = (byte)(value & 255);
    }

    private static int readInt(byte abyte0[], int i) {
      return ((abyte0[i] & 0xff) << 24) | ((abyte0[i + 1] & 0xff) << 16) | ((abyte0[i + 2] & 255) << 8) | (abyte0[i + 3] & 255);
    }

    private static void playSoundThrottled(byte index, int time) {
      if(Mid.soundEnabled && System.currentTimeMillis() - lastSoundMillis > time) {
          SoundPlayer.getInstance().stopAll();
          SoundPlayer.getInstance().play(index);
          lastSoundMillis = System.currentTimeMillis();
        }
    }

    private static void resetGame() {
        unlockCount = 0;
        menuSub = 0;
        GameState.initTables();
        saveGame(false);
        bestTimes = new int[6];
    }

    private static void startChampionship() {
      resetGame();
      unlockCount = 0;
      state = 4;
      subScreen = 1;
    }

    public final void keyPressed(int key) {
        keypad.onKeyPress(key);
    }

    public final void keyReleased(int key) {
        keypad.onKeyRelease(key);
    }

    public final void pointerPressed(int x, int y) {
        keyPressed(x <= 64 ? -6 : -7);
    }

    public final void pointerReleased(int x, int y) {
        keyReleased(x <= 64 ? -6 : -7);
    }

    private void drainKeys() {
    if(keypad == null)
      return;

    while(keypad.hasPending) {
      char code = keypad.nextChar();
      switch(keypad.keyCode) {
      case 0:
        trackCheatKey(code);
        dispatchKey(code);
        break;

      case 1:
        handleChar(code);
        break;

      default:
        continue;
      }
      keypad.keyCode = -100;
    }
    }

    private void handleChar(char code) {
    switch(state) {
        case 2:
        clearPendingScroll();
        return;

        case 3:
        toggleFlags(code);
        break;

        case 4:
        return;

        case 7:
        return;

        default:
        break;
    }
    }

    private void clearPendingScroll() {
        pendingScroll = -1;
    }

    // Releasing a key clears its bit in the race key state
    private void toggleFlags(char code) {
    pendingScroll = -1;
    switch(code) {
        case '\u0002':
        case '5':
        GameState.keyState &= ~0x10;
        break;

        case '\u0003':
        case '4':
        GameState.keyState &= ~8;
        break;

        case '\u0004':
        case '6':
        GameState.keyState &= ~2;
        break;

        case '\u0005':
        case '2':
        GameState.keyState &= ~1;
        break;

        case '\u0006':
        case '8':
        GameState.keyState &= ~4;
        break;

        case '#':
        GameState.keyState &= ~0x400;
        break;

        case '*':
        GameState.keyState &= ~0x800;
        break;

        case '0':
        GameState.keyState &= ~0x20;
        break;

        case '1':
        GameState.keyState &= ~0x40;
        break;

        case '3':
        GameState.keyState &= ~0x80;
        break;

        case '7':
        GameState.keyState &= ~0x100;
        break;

        case '9':
        GameState.keyState &= ~0x200;
        break;

        default:
        return;
    }
    }

    private void dispatchKey(char code) {
        switch(state) {
        case 0:
          skipIntro();
          return;

        case 2:
          pendingScroll = -1;
          handleKeyPress(code);
          return;

        case 3:
          handleGameKey(code);
          break;

        case 4:
          handleMenuKey(code);
          return;

        case 7:
          handleOptionKey(code);
          return;

        default:
          break;
        }
    }

    private static void skipIntro() {
      animStep = 7;
    }

    private void handleKeyPress(char code) {
        switch(code) {
        case '\0':
        case '\u0002':
        case '5':
          switch(menuIndex) {
            case 7:
              setScreen((byte)0, (byte)17);
              return;

            case 12:
            case 13:
              if(bonusTime > 0 && Mid.onlineEnabled && sendAction((byte)1)) {
                  setEntryScreen((byte)7, (byte)5, false);
                  bonusTime = 0;
                  return;
                }
              setScreen((byte)0, (byte)17);
              return;

            default:
              handleCommand(rowIds[selectedIndex]);
              break;
          }
          break;

        case '\u0001':
          if(state == 2) {
            switch(menuIndex) {
              case 7:
                setScreen((byte)0, (byte)17);
                break;

              case 12:
              case 13:
                if(bonusTime > 0 && Mid.onlineEnabled && sendAction((byte)1)) {
                    setEntryScreen((byte)7, (byte)5, false);
                    bonusTime = 0;
                    break;
                  }
                setScreen((byte)0, (byte)17);
                break;

              default:
                if(historyIndex >= 0) {
                    popScreenState();
                    break;
                  }
                handleCommand(15);
                return;
            }
          }
          return;

        case '\u0003':
        case '4':
          return;

        case '\u0004':
        case '6':
          return;

        case '\u0005':
        case '2':
          scrollBy(1);
          return;

        case '\u0006':
        case '8':
          scrollBy(0);
          return;

        default:
          break;
        }
    }

    private void handleCommand(int cmd)
    {
        lastKey = cmd;
        if(menuIndex == 3) {
          setLanguage(selectedIndex);
          if(historyIndex < 0) {
              setScreen((byte)4, (byte)1);
              return;
            }
          popScreenState();
          return;
        }
        if(menuIndex == 7) {
          popScreenState();
          return;
        }
        switch(cmd) {
        case 1:
          setScreen((byte)11, (byte)5);
          return;

        case 7:
          loadBestTime();
          state = 7;
          subScreen = 0;
          return;

        case 8:
          loadGame();
          if(unlockCount < 1) {
              state = 4;
              subScreen = 1;
              return;
            }
          setScreen((byte)1, (byte)5);
          return;

        case 10:
          setScreen((byte)2, (byte)5);
          return;

        case 11:
          setScreen((byte)6, (byte)5);
          return;

        case 12:
            if(Mid.moreGamesEnabled) {
              try {
                keypad.clearPending();
                int result = PromptDialog.show(1, 1, texts[48].toCharArray(), texts[12].toCharArray(), fontAlt, fontMain, this, 3);
                if(result == 1) {
                  openBrowser();
                  return;
                }
                setScreen((byte)0, (byte)17);
                return;
                }
                catch(Exception exception1) {
                  break;
                }
              }
            keypad.clearPending();
            PromptDialog.show(0, 4, texts[49].toCharArray(), texts[12].toCharArray(), fontAlt, fontMain, this, 4, menuIcons[iconMoreGames]);
            break;

        case 13:
          setScreen((byte)5, (byte)5);
          return;

        case 14:
            keypad.clearPending();
            PromptDialog.show(0, 5, (new StringBuffer()).append(String.valueOf(texts[38]))
            .append(Mid.version).append(String.valueOf(texts[39])).toString().toCharArray(), texts[14].toCharArray(), fontAlt, fontMain, this, 4, menuIcons[iconAbout]);
          return;

        case 15:
          headerIcon = ResourceStore.getInstance().getImage("exit.png");
            keypad.clearPending();
          if(PromptDialog.show(1, 4, texts[50].toCharArray(), texts[15].toCharArray(), fontAlt, fontMain, this, 3, headerIcon) == 1) {
              running = false;
              return;
            }
          break;

        case 20:
          startChampionship();
          return;

        case 21:
          state = 4;
          subScreen = 1;
          return;

        case 23:
          setScreen((byte)4, (byte)5);
          return;

        case 24:
          setScreen((byte)3, (byte)5);
          return;

        case 25:
          if(!Mid.soundEnabled) {
              Mid.soundEnabled = true;
              if(state != 3)
                  playSoundThrottled(musicId, 0);
              lastSoundMillis = System.currentTimeMillis();
            }
          if(historyIndex >= 0) {
              popScreenState();
              return;
            }
          setScreen((byte)0, (byte)17);
          return;

        case 26:
          if(Mid.soundEnabled) {
              Mid.soundEnabled = false;
              SoundPlayer.getInstance().stopAll();
            }
          if(historyIndex >= 0) {
              popScreenState();
              return;
            }
          setScreen((byte)0, (byte)17);
          return;

        case 32:
            if(sendAction((byte)1)) {
              setEntryScreen((byte)7, (byte)5, false);
              return;
            }
            lastKey = 0;
          return;

        case 33: // '!'
            if(sendAction((byte)3)) {
              setEntryScreen((byte)7, (byte)5, true);
              return;
            }
            lastKey = 0;
          return;

        case 34: // '"'
            keypad.clearPending();
            PromptDialog.show(0, 2, String.valueOf(texts[36]).toCharArray(), texts[34].toCharArray(), fontAlt, fontMain, this, 4, menuIcons[iconHelp]);
          return;

        case 35: // '#'
            keypad.clearPending();
            PromptDialog.show(0, 1, texts[37].toCharArray(), texts[35].toCharArray(), fontAlt, fontMain, this, 4, menuIcons[iconHelp]);
          return;

        case 40:
          return;

        case 41:
            releaseRace();
            loadMenu();
            state = 2;
            setScreen((byte)0, (byte)17);
          return;

        default:
          return;
        }
        setScreen((byte)0, (byte)17);
    }

    private void handleCommandAlt(int cmd)
    {
        switch(cmd) {
        case 10:
            setGameScreen((byte)2, (byte)5);
            return;

        case 15:
          state = 4;
          headerIcon = ResourceStore.getInstance().getImage("exit.png");
            keypad.clearPending();
          if(PromptDialog.show(1, 4, texts[51].toCharArray(), texts[15].toCharArray(), fontAlt, fontMain, this, 3, headerIcon) == 1)
              openResults();
          else {
              state = 3;
              phase = 1;
            }
          headerIcon = null;
          break;

        case 25:
          Mid.gameSoundEnabled = true;
          if(historyIndex >= 0) {
              popScreenState();
              return;
            }
          setScreen((byte)0, (byte)17);
          return;

        case 26:
          Mid.gameSoundEnabled = false;
          if(historyIndex >= 0) {
              popScreenState();
              return;
            }
          setGameScreen((byte)1, (byte)1);
          return;

        case 34:
            keypad.clearPending();
            PromptDialog.show(0, 2, String.valueOf(texts[36]).toCharArray(), texts[34].toCharArray(), fontAlt, fontMain, this, 4, menuIcons[iconHelp]);
          return;

        case 35:
            keypad.clearPending();
            PromptDialog.show(0, 1, texts[37].toCharArray(), texts[34].toCharArray(), fontAlt, fontMain, this, 4, menuIcons[iconHelp]);
          return;

        case 40:
          phase = 0;
          return;

        case 53:
            setGameScreen((byte)4, (byte)5);
            return;

        default:
          break;
        }
    }

    public final void openResults() {
        state = 4;
        releaseRace();
        loadMenu();
        setSelectScreen((byte)3, (byte)1);
        subScreen = 3;
    }

    private boolean checkBonus() {
        if(unlockCount >= 6 && findPlayerIndex() == 1) {
          state = 2;
          resetGame();
          setScreen((byte)12, (byte)1);
          return true;
        } else {
            return false;
        }
    }

    private static int getRank() {
        return GameState.scores[0];
    }

    private static int findPlayerIndex() {
      for(int i = 0; i < playerNames.length; i++)
      {
          String substr = playerNames[i].substring(3, 9);
          if(substr.startsWith("PLAYER"))
            return i + 1;
      }

      return playerNames.length + 1;
    }

    private boolean checkQualify() {
      if(unlockCount < 1)
          return false;
      boolean notQualified = false;
      int pos = getRank();
      switch(unlockCount) {
        case 1:
          if(pos < 5)
              notQualified = true;
          break;

      case 2:
          if(pos < 10)
              notQualified = true;
          break;

      case 3:
          if(pos < 16)
              notQualified = true;
          break;

      case 4:
          if(pos < 24)
              notQualified = true;
          break;

      case 5:
          if(pos < 30)
              notQualified = true;
          break;

      default:
          notQualified = true;
          break;
      }
      if(notQualified) {
          state = 2;
          resetGame();
          setScreen((byte)13, (byte)1);
          return true;
        } else {
          return false;
        }
    }

    private void handleMenuKey(char code) {
      switch(code) {
      case '\0':
      case '\u0002':
      case '5':
          break;

      case '\u0001':
          if(subScreen != 0 && subScreen != 1)
              break;
          state = 2;
          menuIndex = 0;
          setScreen((byte)0, (byte)17);
          return;

      case '\u0003':
      case '4':
          if(subScreen == 0) {
              if(--carIndex < 0)
                  carIndex = carImages.length - 1;
              arrowStateB++;
          }
          return;

      case '\u0004':
      case '6':
          if(subScreen == 0) {
              if(++carIndex > carImages.length - 1)
                  carIndex = 0;
              arrowStateA++;
          }
          return;

      case '\u0005':
      case '2':
          if(subScreen != 3 && menuSub != 5 && menuSub != 6)
              return;
          scrollBy(1);
          return;

      case '\u0006':
      case '8':
          if(subScreen != 3 && menuSub != 5 && menuSub != 6)
              return;
          scrollBy(0);
          return;

      default:
          return;
      }
      switch(subScreen) {
      case 0:
          state = 5;
          break;

      case 1:
          subScreen = 0;
          mode = 0;
          break;

      case 3:
          handleSelection(rowIds[selectedIndex]);
          break;

      default:
          break;
      }
      if(menuSub == 5) {
          playerNames = GameState.getScoreRanking();
          saveGame(true);
          setMenuScreen((byte)6, (byte)1);
          return;
      }
      if(menuSub == 6) {
          releaseResults();
          loadMenu();
          loading = false;
          bonusTime = getRank() * 100;
          if(!checkBonus() && !checkQualify()) {
            subScreen = 1;
            menuSub = 0;
          }
      }
    }

    private void handleOptionKey(char cmd) {
        switch(cmd) {
        case '\0':
        case '\u0002':
        case '5':
          switch(subScreen) {
          case 0:
              subScreen = 1;
              break;

          case 1:
              state = 5;
              mode = 1;
              break;

          case 3:
              handleSelection(rowIds[selectedIndex]);
              break;

          default:
              break;
          }
          if(menuSub == 5) {
              saveBestTime();
              state = 2;
              handleCommand(1);
              releaseResults();
              break;
            }
          return;

      case '\u0001':
          if(menuSub == 5) {
              saveBestTime();
              state = 2;
              handleCommand(1);
              break;
            }
          switch(subScreen) {
          case 0:
              state = 2;
              return;

          case 1:
              subScreen = 0;
              break;

          default:
              break;
          }
          return;

      case '\u0003':
      case '4':
          switch(subScreen) {
          case 0:
              if(--carIndex < 0)
                  carIndex = carImages.length - 1;
              arrowStateB++;
              break;

          case 1:
              if(--circuitIndex < 0)
                  circuitIndex = circuitImages.length - 1;
              arrowStateB++;
              break;

          default:
              break;
            }
          return;

      case '\u0004':
      case '6':
          switch(subScreen) {
          case 0:
              if(++carIndex > carImages.length - 1)
                  carIndex = 0;
              arrowStateA++;
              break;

          case 1:
              if(++circuitIndex > circuitImages.length - 1)
                  circuitIndex = 0;
              arrowStateA++;
              break;

          default:
              break;
            }
          return;

      case '\u0005':
      case '2':
          if(subScreen != 3 && menuSub != 5)
              return;
          scrollBy(1);
          return;

      case '\u0006':
      case '8':
          if(subScreen != 3 && menuSub != 5)
              return;
          scrollBy(0);
          return;

      default:
          return;
        }
        loadMenu();
        menuSub = 0;
    }

    private void handleSelection(int cmd) {
        switch(cmd) {
        case 15:
          state = 2;
          menuIndex = 0;
          setScreen((byte)0, (byte)17);
          break;

        case 46:
          state = 5;
          return;

        default:
          break;
        }
    }

    private void handleGameKey(char code) {
        switch(code) {
        case '\u0002':
        case '5':
          if(phase == 0)
              GameState.keyState |= 0x10;
          // fall through
        case '\0':
          switch(phase) {
          case 0:
            if(code != '5' && code != '\u0002') {
                phase = 1;
                setGameScreen((byte)1, softKeys);
                return;
              }
            break;

          case 1:
          case 2:
          case 3:
          case 4:
            handleCommandAlt(rowIds[selectedIndex]);
            break;

          default:
            break;
          }
          break;

        case '\u0001':
          switch(phase) {
          case 1:
            phase = 0;
            return;

          case 2:
          case 3:
          case 4:
            popScreenState();
            break;

          default:
            break;
          }
          return;

        case '\u0003':
        case '4':
          GameState.keyState |= 8;
          GameState.keyState &= ~2;
          return;

        case '\u0004':
        case '6':
          GameState.keyState |= 2;
          GameState.keyState &= ~8;
          return;

        case '\u0005':
        case '2':
          switch(phase) {
          case 0:
            GameState.keyState |= 1;
            GameState.keyState &= ~4;
            return;

          case 1:
          case 2:
          case 3:
          case 4:
            scrollBy(1);
            break;

          default:
            break;
          }
          return;

        case '\u0006':
        case '8':
          switch(phase) {
          case 0:
            GameState.keyState |= 4;
            GameState.keyState &= ~1;
            return;

          case 1:
          case 2:
          case 3:
          case 4:
            scrollBy(0);
            break;

          default:
            break;
          }
          return;

        case '#':
          GameState.keyState |= 0x400;
          return;

        case '*':
          GameState.keyState |= 0x800;
          return;

        case '0':
          GameState.keyState |= 0x20;
          return;

        case '1':
          GameState.keyState |= 0x40;
          return;

        case '3':
          GameState.keyState |= 0x80;
          return;

        case '7':
          GameState.keyState |= 0x100;
          return;

        case '9':
          GameState.keyState |= 0x200;
          return;

        default:
          break;
        }
    }

    private void trackCheatKey(char code) {
        if(cheatOpen || !Mid.cheatsEnabled)
            return;
        if(code == cheatCode[cheatIndex]) {
            cheatIndex++;
            if(cheatIndex == cheatCode.length)
              cheatOpen = true;
            else
              return;
        }
        cheatIndex = 0;
    }

    public final void gameLoop() {
      keypad.clearPending();
      lastFrameTime = System.currentTimeMillis();
      frameBudget = 0;
      running = true;
      while(running)  {
          frameDirty = false;
          for(frameBudget += elapsedMillis(); frameBudget >= 40 && running;){
            frameDirty = true;
            tick();
            frameBudget -= 40;
          }
          if(frameDirty) {
            repaint();
            serviceRepaints();
          }
          frameDelta = System.currentTimeMillis() - lastTick;
          lastTick = System.currentTimeMillis();
          if(frameDelta <= 0L)
              frameDelta = 1L;
          try {
            Thread.sleep(5L);
          }catch (InterruptedException e){
              e.printStackTrace();
          }
        }
      keypad.clearPending();
    }

    public static long elapsedMillis() {
        long now = System.currentTimeMillis();
        long delta = now - lastFrameTime;
        lastFrameTime = now;
        totalFrameTime += delta;
        return delta >= 40L ? 40L : delta;
    }

    private static String replace(String s, String s1, String s2) {
        if(s.length() == 0)
            return s;
        int l = s1.length();
        if(l == 0)
            return s;
        StringBuffer stringbuffer = new StringBuffer();
        int i;
        for(; (i = s.indexOf(s1)) != -1; s = s.substring(i + l)) {
          if(i != 0)
              stringbuffer.append((new StringBuffer()).append(s.substring(0, i - l + s1.length())).append(s2).toString());
          else
              stringbuffer.append(s2);
        }
        stringbuffer.append(s);
        return stringbuffer.toString();
    }

    public static String[] splitString(String s, char c) {
        Vector vector = new Vector();
        int i = 0;
        int j = s.indexOf(c);
        do {
            if(j < 0)
                break;
            String part = s.substring(i, j);
            if(part.equals(""))
                part = null;
            vector.addElement(part);
            i = j + 1;
            j = s.indexOf(c, i);
        } while(true);
        String part  = s.substring(i, s.length());
            if(part.equals(""))
                part = null;
            vector.addElement(part);
        String stringArray[] = new String[vector.size()];
        for(int k = 0; k < stringArray.length; k++)
            stringArray[k] = (String)vector.elementAt(k);

        return stringArray;
    }

    private void writeRecord(byte byte0, DataOutputStream dataoutputstream) throws IOException {
        dataoutputstream.writeByte(byte0);
        NetworkRequest.loadStats();
        NetworkRequest.writeStats(dataoutputstream);
        dataoutputstream.writeByte(5);
        dataoutputstream.write(Mid.toBytes(Mid.gameCode));
        dataoutputstream.write(Mid.toBytes(Mid.version));
        dataoutputstream.writeInt(bonusTime);
    }

    private boolean readRecord(ByteArrayInputStream bytearrayinputstream) throws IOException {
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        byte i = datainputstream.readByte();
        if(i == 0)
            menuEntries = new MenuEntry[0];
        if(i != 0) {
            menuCount = datainputstream.readInt();
            menuEntries = new MenuEntry[i];
            for(int k = 0; k < menuEntries.length; k++) {
              menuEntries[k] = new MenuEntry();
              menuEntries[k].value = datainputstream.readInt();
              menuEntries[k].text = Mid.readString(bytearrayinputstream);
              byte abyte0[] = new byte[3];
              datainputstream.read(abyte0);
              menuEntries[k].caption = new String(abyte0);
              menuEntries[k].extra = datainputstream.readInt();
            }

        }
        return true;
    }

    private int promptChoice(String question) {
        int type = 2;
        switch(Mid.language) {
        case 0: // '\0'
            type = 4;
            break;

        default:
            break;
        }
        keypad.clearPending();
        return PromptDialog.show(1, type, question.toCharArray(), texts[11].toCharArray(), fontAlt, fontMain, this, 3, menuIcons[iconHighScores]);
    }

    private void waitForRequest(String message, Thread thread) throws Exception {
        keypad.clearPending();
        PromptDialog.waitFor(message.toCharArray(), texts[11].toCharArray(), fontAlt, fontMain, thread, this);
    }

    private void showError(String message) {
      keypad.clearPending();
      PromptDialog.show(0, 1, message.toCharArray(), texts[11].toCharArray(), fontAlt, fontMain, this, 1);
    }

    private String promptText(String question, int minLen, int maxLen) {
      keypad.clearPending();
      return PromptDialog.input(question.toCharArray(), texts[11].toCharArray(), fontAlt, fontMain, this, minLen, maxLen);
    }

    private static void closeConnection(NetworkRequest networkrequest) {
        if(networkrequest != null && networkrequest.responseStream != null)
            try {
              networkrequest.responseStream.close();
            }
            catch(IOException ioexception) {
              ioexception.printStackTrace();
            }
        if(networkrequest != null && networkrequest.connection != null)
            try {
              ((Connection) networkrequest.connection).close();
            }
            catch(IOException ioexception1) {
              ioexception1.printStackTrace();
            }
        collectGarbage();
    }

    private boolean ensureSession() {
        if(!Mid.nickname.equals(""))
            return true;
        if(promptChoice(highscoreTexts[2]) == 2)
            return false;
        NetworkRequest networkrequest = null;
        try {
            boolean settled = false;
            do {
              if(settled) {
                  closeConnection(networkrequest);
                  return false;
                }
              networkrequest = new NetworkRequest(3, new ByteArrayOutputStream());
              Thread thread = new Thread(networkrequest);
              thread.start();
              waitForRequest(highscoreTexts[8], thread);
              if(networkrequest.status == 0) {
                  closeConnection(networkrequest);
                  return fetchServerInfo();
                }
              settled = handleResponse(networkrequest);
              closeConnection(networkrequest);
            } while(Mid.nickname.equals(""));
            Mid.saveSettings();
            return true;
            } catch(Exception exception) {
              showError((new StringBuffer()).append("-1: ").append(highscoreTexts[7]).toString());
              closeConnection(networkrequest);
              return false;
            }
    }

    private boolean fetchServerInfo() {
      Mid.pendingNickname = promptText(highscoreTexts[5], 3, 14);
      if(!Mid.pendingNickname.equals("")) {
          return registerSession();
        } else {
          return false;
        }
    }

    private boolean registerSession() {
      NetworkRequest networkrequest = null;
      try {
      boolean settled = false;
      while(!settled) {
          networkrequest = new NetworkRequest(2, new ByteArrayOutputStream());
          Thread thread = new Thread(networkrequest);
          networkrequest.requestBody.write(Mid.pendingNickname.getBytes());
          thread.start();
          waitForRequest(highscoreTexts[6], thread);
          if(networkrequest.status == 0) {
              Mid.nickname = Mid.pendingNickname;
              Mid.saveSettings();
              closeConnection(networkrequest);
              return true;
            }
          settled = handleResponse(networkrequest);
          closeConnection(networkrequest);
        }
        } catch(Exception exception) {
          showError((new StringBuffer()).append("-2: ").append(highscoreTexts[7]).toString());
          closeConnection(networkrequest);
          return false;
        }
      closeConnection(networkrequest);
      return false;
    }

    private boolean sendAction(byte action) {
      if(!ensureSession())
          return false;
      NetworkRequest networkrequest = null;
      try {
      boolean settled = false;
      while(!settled) {
            networkrequest = new NetworkRequest(0, new ByteArrayOutputStream());
            Thread thread = new Thread(networkrequest);
            DataOutputStream dataoutputstream = new DataOutputStream(networkrequest.requestBody);
            writeRecord(action, dataoutputstream);
            thread.start();
            waitForRequest(highscoreTexts[6], thread);
          dataoutputstream.close();
          if(networkrequest.status == 0) {
              boolean flag1 = readRecord(networkrequest.responseStream);
              closeConnection(networkrequest);
              return flag1;
            }
          settled = handleResponse(networkrequest);
          closeConnection(networkrequest);
        }
        } catch(Exception exception) {
          showError((new StringBuffer()).append("-3: ").append(highscoreTexts[7]).toString());
          closeConnection(networkrequest);
          return false;
        }
      closeConnection(networkrequest);
      return false;
    }

    private boolean handleResponse(NetworkRequest networkrequest) throws Exception {
      switch(networkrequest.status) {
      case 1:
          showError(highscoreTexts[9]);
          return true;

      case 2:
          showError(highscoreTexts[10]);
          if(!fetchServerInfo())
              return true;
          return false;

      case 3:
          Mid.pendingNickname = Mid.readString(networkrequest.responseStream).toUpperCase();
          int j = promptChoice((new StringBuffer()).append(highscoreTexts[11]).append(" ").append(Mid.pendingNickname).toString());
          if(j == 2) {
              if(!fetchServerInfo())
                return true;
              return false;
            }
          break;

      case 4:
          Mid.nickname = Mid.readString(networkrequest.responseStream).toUpperCase();
          Mid.saveSettings();
          showError((new StringBuffer()).append(highscoreTexts[13]).append(" ").append(Mid.nickname).toString());
          return true;

      case 5:
          showError(highscoreTexts[12]);
          Mid.pendingNickname = "";
          return true;

      case 6:
          int i = promptChoice((new StringBuffer()).append(String.valueOf((byte)networkrequest.responseStream.read())).append(": ").append(highscoreTexts[7]).append(". ").append(highscoreTexts[14]).toString());
          if(i == 2)
              return true;
          break;

      default:
          int k = promptChoice((new StringBuffer()).append(highscoreTexts[7]).append(". ").append(highscoreTexts[14]).toString());
          if(k == 2)
              return true;
          break;
        }
        return false;
    }

    private static void openBrowser() throws Exception {
        int versionNumber = Integer.parseInt(Mid.linkCode.substring(0, 3));
        byte payloadBytes[] = hexToBytes(Mid.linkCode.substring(3));
        ByteArrayOutputStream rawData = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(rawData);
        dos.writeShort(versionNumber);
        dos.write(payloadBytes);
        dos.write(123);
        dos.write(1);
        dos.writeInt(1001);
        byte serializedData[] = rawData.toByteArray();
        byte obfuscatedData[] = Mid.scramble(serializedData);
        String encodedData = Mid.encode(obfuscatedData, false);
        ((MIDlet) (Mid.instance)).platformRequest((new StringBuffer()).append(Mid.portalUrl).append("?dat=").append(encodedData).toString());
        running = false;
    }

    private static byte[] hexToBytes(String s) {
      byte decoded[] = new byte[s.length() / 2];
      for(int i = 0; i < decoded.length; i++) {
        int l = i * 2;
        String pair = s.substring(l, l + 2);
        decoded[i] = (byte)Integer.parseInt(pair, 16);
        }
        return decoded;

    }

    // One line of the online highscore table
    static final class MenuEntry {
        public int value;
        public String caption;
        public String text;
        public long extra;

        public MenuEntry() {
        }
    }
}
