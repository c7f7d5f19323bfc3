/*
 * Drives the demo build's screens. setState(1) reads the demo mode, resolves the demo and upsell
 * URLs from application and system properties through several fallbacks, and loads an optional
 * splash image; states 2 to 4 build the demo menu or a dialog. update() reads keys for the current
 * state and either opens a URL through UrlLauncher, hands control back to GameCore menus, or
 * resumes play, while paint() draws the matching screen and soft-key labels. All data is static
 * and shared. setState(1) must run before anything opens demoUrl or upsellUrl, and setState(2)
 * must run before paint() reaches state 2, since it dereferences menuScreen.
 */
import javax.microedition.lcdui.Graphics;

public final class DemoConfig
{
	public static int startMode = 4;

	// demo mode read from the Jad, 0 when the game is not a demo
	public static int demoMode;

	/**
	 * Built by states 3 and 4 from the same text ids chosen by demoMode and returned by
	 * getItem(3); only state 4 installs it as the current menu.
	 */
	private static MenuItem dialog;
	/**
	 * Demo menu created by state 2; paint() iterates its options directly, so it must be set
	 * before state 2 is painted.
	 */
	private static MenuItem menuScreen;
	/**
	 * Optional splash image, loaded on the first init and kept across later inits; stays null when
	 * the resource is absent.
	 */
	private static Texture demoImage;

	/**
	 * Page opened by command 0 and by the key tested as 64 in update(); after init it always
	 * passes isHttpUrl because of the final fixed default.
	 */
	private static String demoUrl;
	/**
	 * Page opened by command 101. Every lookup stage sets it together with demoUrl, so it may
	 * still be null when a stage found only the demo key.
	 */
	private static String upsellUrl;
	
	
	/**
	 * Accepts any non-null string beginning with "http", so both http and https forms pass;
	 * anything else makes setState(1) move on to its next fallback.
	 */
	private static boolean isHttpUrl(String url)
	{
		if (url == null)
			return false;
		
		if (!url.startsWith("http"))
			return false;

		return true;
	}

	/**
	 * Last value passed to setState. update() and paint() switch on it, so any value other than 1
	 * to 4 leaves update() idle and paint() drawing only empty soft-key labels.
	 */
	private static int state;

	public static void setState(int currentState)
	{
		state = currentState;

		String temp;

		// init
		if (state == 1)
		{
			// A missing property leaves demoMode at its previous value, 0 on the first run; modes
			// 1 and 2 select different dialog texts and key handling.
			if ((temp = GameCore.getAppProperty("ms-demoMode")) != null)
			{
				demoMode = Integer.valueOf(temp).intValue();
			}

			GameCore.getAppProperty("MIDlet-Name");

			//Load the URLs from the Jar
		
			demoUrl = null;
			upsellUrl = null;
			
			// If the device defines this system property, its value names the application property
			// that holds the demo URL directly.
			String key = System.getProperty("LGE.CA");
			
			if (key != null)
			{
				demoUrl = GameCore.getAppProperty(key);
			}
			
			if (demoUrl == null || upsellUrl == null)
			{

				if (key == null)
				{
					// Without that property, the SMS service centre number is read, and its
					// international prefix selects a country-specific pair of application
					// properties.
					key = System.getProperty("wireless.messaging.sms.smsc");
				}

				if (key != null)
				{
					System.out.println("***sms " + key);

					// A number matching none of the prefixes leaves both URLs as they were, so the
					// locale lookup below runs next when demoUrl is still null.
					if (key.startsWith("+351"))
					{
						System.out.println("getting ORANGE_PT");
						demoUrl = GameCore.getAppProperty("ORANGE_PT");
						upsellUrl = GameCore.getAppProperty("ORANGE_GMG_PT");
					}
					else if (key.startsWith("+421"))
					{
						System.out.println("getting ORANGE_SK");
						demoUrl = GameCore.getAppProperty("ORANGE_SK");
						upsellUrl = GameCore.getAppProperty("ORANGE_GMG_SK");
					}
					else if (key.startsWith("+420"))
					{
						System.out.println("getting ORANGE_CZ");
						demoUrl = GameCore.getAppProperty("ORANGE_CZ");
						upsellUrl = GameCore.getAppProperty("ORANGE_GMG_CZ");
					}
					else if (key.startsWith("+31"))
					{
						System.out.println("getting ORANGE_NL");
						demoUrl = GameCore.getAppProperty("ORANGE_NL");
						upsellUrl = GameCore.getAppProperty("ORANGE_GMG_NL");
					}
					else if (key.startsWith("+44"))
					{
						System.out.println("getting ORANGE_GB");
						demoUrl = GameCore.getAppProperty("ORANGE_GB");

						// For this prefix two property suffixes are tried, and each URL falls back
						// independently, so the demo and upsell URLs can come from different keys.
						if (demoUrl == null)
						{
							demoUrl = GameCore.getAppProperty("ORANGE_UK");
						}

						upsellUrl = GameCore.getAppProperty("ORANGE_GMG_GB");

						if (upsellUrl == null)
						{
							upsellUrl = GameCore.getAppProperty("ORANGE_GMG_UK");
						}
					}
					else if (key.startsWith("+33"))
					{
						System.out.println("getting ORANGE_FR");
						demoUrl = GameCore.getAppProperty("ORANGE_FR");
						upsellUrl = GameCore.getAppProperty("ORANGE_GMG_FR");
					}
					else if (key.startsWith("+32"))
					{
						System.out.println("getting ORANGE_BE");
						demoUrl = GameCore.getAppProperty("ORANGE_BE");
						upsellUrl = GameCore.getAppProperty("ORANGE_GMG_BE");
					}
					else if (key.startsWith("+48"))
					{
						System.out.println("getting ORANGE_PL");
						demoUrl = GameCore.getAppProperty("ORANGE_PL");
						upsellUrl = GameCore.getAppProperty("ORANGE_GMG_PL");
					}
					else if (key.startsWith("+40"))
					{
						System.out.println("getting ORANGE_RO");
						demoUrl = GameCore.getAppProperty("ORANGE_RO");
						upsellUrl = GameCore.getAppProperty("ORANGE_GMG_RO");
					}
					else if (key.startsWith("+34"))
					{
						System.out.println("getting ORANGE_ES");
						demoUrl = GameCore.getAppProperty("ORANGE_ES");
						upsellUrl = GameCore.getAppProperty("ORANGE_GMG_ES");
					}
					else if (key.startsWith("+41"))
					{
						System.out.println("getting ORANGE_CH");
						demoUrl = GameCore.getAppProperty("ORANGE_CH");
						upsellUrl = GameCore.getAppProperty("ORANGE_GMG_CH");
					}

				}
				else
				{
					System.out.println("*** sms is null!");
				}

				System.out.println("***demoUrl " + demoUrl);

				System.out.println("***upsellUrl " + upsellUrl);

			}

			// Next source: the last two characters of microedition.locale, upper-cased, form the
			// property suffix; e.g. "en-US" gives "US" and looks up the two keys ending in _US.
			if (demoUrl == null)
			{
				key = System.getProperty("microedition.locale");
				if (key != null)
				{
					String country = key.substring(key.length() - 2);
					country = country.toUpperCase();

					// Need to deal with English as a language special case, by
					// setting 'country' to GB
					if (country.equals("EN"))
					{
						country = "GB";
					}

					key = "ORANGE_" + country;
					demoUrl = GameCore.getAppProperty(key);

					key = "ORANGE_GMG_" + country;
					upsellUrl = GameCore.getAppProperty(key);
				}
			}

			// Each later stage replaces both URLs together, and only while demoUrl still fails
			// isHttpUrl; a valid demoUrl keeps whatever upsellUrl came with it, even null.
			if (!isHttpUrl(demoUrl))
			{
				demoUrl = GameCore.getAppProperty("ms-demoUrl");
				upsellUrl = GameCore.getAppProperty("ms-upSellUrl");
			}
			

			if (!isHttpUrl(demoUrl))
			{
				demoUrl = GameCore.getAppProperty("Glu-Demo-URL");
				upsellUrl = GameCore.getAppProperty("Glu-GMG-URL");
			}
			
			// If we can't find a demo URL in the Jad then fall back to
			// default pages
			if (!isHttpUrl(demoUrl))
			{
				demoUrl = "http://www.games.example";
				upsellUrl = "http://www.mobile.example";
			}

			// Loaded only when absent, so repeated inits reuse the image; a null result from
			// loadOptional leaves it null, and paint() then skips it.
			if (demoImage == null)
			{
				byte[] demoImageData = GameCore.readResource("demo.png");

				if (demoImageData != null)
					demoImage = new Texture(demoImageData);
			}
			return;
		}

		// demo menu
		if (state == 2)
		{
			// Type 13 is one of the types that MenuItem's constructor creates disabled.
			menuScreen = GameCore.createMenu(GameCore.texts[288], GameCore.texts[296], null, null, 13);
			GameCore.setMenu(menuScreen, false);
			GameCore.inputDelay = 30;
			GameCore.clearKeys();
			return;
		}

		// time dialog, shown at once
		if (state == 4)
		{
			// Mode 1 uses text 294 and every other mode uses text 295, each filled with text 290.
			if (demoMode == 1)
			{
				dialog = GameCore.createMenu("",
					GameCore.formatText(294, new String[]
					{ GameCore.getText(290) }), null, GameCore.mainMenu,
					3);
			}
			else
			{
				dialog = GameCore.createMenu("",
					GameCore.formatText(295, new String[]
					{ GameCore.getText(290) }), null, GameCore.mainMenu,
					3);
			}
			GameCore.setMenu(dialog, false);
			GameCore.inputDelay = 30;
			GameCore.clearKeys();
			return;
		}

		// pause dialog, only prepared
		if (state == 3)
		{
			// Builds the same dialog as state 4 but does not call setMenu, so the current menu is
			// unchanged here.
			if (demoMode == 1)
			{
				dialog = GameCore.createMenu("",
					GameCore.formatText(294, new String[]
					{ GameCore.getText(290) }), null, GameCore.mainMenu,
					3);
			}
			else
			{
				dialog = GameCore.createMenu("",
					GameCore.formatText(295, new String[]
					{ GameCore.getText(290) }), null, GameCore.mainMenu,
					3);
			}
			return;
		}
	}

	public static boolean isDemoMode()
	{
		return demoMode != 0;
	}

	/**
	 * Id 1 and unknown ids return null; ids 2 and 3 return whatever the last matching setState
	 * stored, which may still be null.
	 */
	public static Object getItem(int id)
	{
		Object retValue = null;
		switch (id)
		{
		case 0:
			retValue = GameCore.getText(298);
			break;
		case 1:
			retValue = null;
			break;
		case 2:
			retValue = menuScreen;
			break;
		case 3:
			retValue = dialog;
			break;
		case 101:
			retValue = GameCore.getText(60);
			break;
		}
		return retValue;
	}

	public static void onCommand(int commandId, String commandName)
	{

		switch (commandId)
		{
		case 0:
			// In mode 1 the command only shows a message built from text 294; otherwise a failed
			// open returns to the main menu.
			if (demoMode == 1)
			{
				MenuItem prosell = GameCore.createMenu("", GameCore.formatText(
					294,
					new String[]
					{ GameCore.getText(297) }), null, null,
					3);
				GameCore.setMenu(prosell, false);
				GameCore.inputDelay = 30;
				GameCore.clearKeys();
			}
			else
			{
				try
				{
					UrlLauncher.open(0, demoUrl);
				}
				catch (Exception e)
				{
					GameCore.setMenu(GameCore.mainMenu, false);
				}
			}
			break;

		case 1:
			// Which action runs depends on which of texts 31 and 32 is null; when both are set,
			// the command does nothing.
			if (null == GameCore.texts[31])
			{
				try
				{
					UrlLauncher.open(0, demoUrl);
					// The main menu is shown after a successful open, and the catch does the same,
					// so both outcomes end there.
					GameCore.setMenu(GameCore.mainMenu, false);
				}
				catch (Exception e)
				{
					GameCore.setMenu(GameCore.mainMenu, false);
				}
			}
			else if (null == GameCore.texts[32])
			{
				GameCore.resumeGame();
			}

			break;

		case 101:
			// Same pattern as command 0, but the message uses text 60 and the page opened is
			// upsellUrl.
			if (demoMode == 1)
			{

				MenuItem prosell = GameCore.createMenu("", GameCore.formatText(
					294,
					new String[]
					{ GameCore.getText(60) }), null, null,
					3);
				GameCore.setMenu(prosell, false);
				GameCore.inputDelay = 30;
				GameCore.clearKeys();
			}
			else
			{
				try
				{
					UrlLauncher.open(0, upsellUrl);
				}
				catch (Exception e)
				{
					GameCore.setMenu(GameCore.mainMenu, false);
				}
			}
			break;

		}
	}

	/**
	 * On Update
	 */
	public static void update()
	{
		switch (state)
		{
		case 1:
		case 4:
			// In mode 2 the key tested as 64 opens demoUrl and any failure is ignored, leaving the
			// screen as it was; otherwise key 128 returns to the main menu and other input goes to
			// the menu.
			if (demoMode == 2 && GameCore.isKeyPressed(64))
			{
				try
				{
					UrlLauncher.open(0, demoUrl);
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				if (GameCore.isKeyPressed(128))
				{
					GameCore.clearKeys();
					GameCore.setMenu(GameCore.mainMenu, false);
				}
				else
				{
					GameCore.updateMenu();
				}
			}
			break;

		case 2:
			// Key 64 or 16 selects the highlighted entry; key 128 counts a play, sets game mode 0
			// and resumes, which leaves the demo menu.
			if (GameCore.isKeyPressed(64) || GameCore.isKeyPressed(16))
			{
				GameCore.selectMenu();
			}
			else if (GameCore.isKeyPressed(128))
			{
				GameCore.playCount++;
				GameCore.setGameMode(0);
				GameCore.resumeGame();
			}
			break;

		case 3:
			if (demoMode == 2 && GameCore.isKeyPressed(64))
			{
				try
				{
					UrlLauncher.open(0, demoUrl);
				}
				catch (Exception ex)
				{
				}
			}
			else
			{
				// Unlike states 1 and 4, key 128 here resumes the game instead of going to the
				// main menu.
				if (GameCore.isKeyPressed(128))
				{
					GameCore.resumeGame();
				}
				else
				{
					GameCore.updateMenu();
				}
			}
			break;
		}
	}

	public static void paint(Graphics g)
	{
		String left = "";
		String right = "";

		// Font slot 0 sets the list spacing and slot 17 the soft-key row height; the soft-key row
		// ends at a fixed bottom edge of 220.
		int lineHeight = Drawing.fontHeights[0];
		int softKeyHeight = Drawing.fontHeights[17];

		switch (state)
		{
		case 1:
			if (demoMode == 1)
			{
				GameCore.currentMenu.next = null;
				GameCore.currentMenu.previous = null;
				GameCore.drawBackground(g);
				left = "";
				GameCore.drawDialog(g, 1);
			}
			break;

		case 2:
			GameCore.currentMenu.next = null;
			GameCore.drawBackground(g);

			int listY = 156;

			if (demoImage != null)
			{
				// The image is centred in a 176 by 220 area; e.g. a 100 by 60 image is drawn at
				// (38, 80), and the list then starts at 156 + 30 + lineHeight.
				demoImage.draw(g, (GameCore.WIDTH - demoImage.width) >> 1, (GameCore.HEIGHT - demoImage.height) >> 1);
				listY += (demoImage.height >> 1) + lineHeight;

			}
			// Display Text
			for (int i = 0; i < menuScreen.options.length; i++)
			{
				// Each option is drawn at x 88, half of the 176 width used above, one lineHeight
				// apart.
				Drawing.drawString(0, g,
					menuScreen.options[i], 88, listY, 0x11);
				listY += lineHeight;
			}

			left = GameCore.texts[292];
			right = GameCore.texts[293];
			break;

		case 3:
			GameCore.currentMenu.next = null;
			GameCore.currentMenu.previous = null;
			GameCore.drawBackground(g);

			// The left label appears only in mode 2, matching update(), where only that mode
			// reacts to the key tested as 64.
			left = (demoMode == 2) ? GameCore.texts[291] : "";
			right = GameCore.texts[293];
			break;

		case 4:
			GameCore.currentMenu.next = null;
			GameCore.currentMenu.previous = null;
			GameCore.drawBackground(g);

			left = (demoMode == 2) ? GameCore.texts[291] : "";
			GameCore.drawDialog(g, 1);
			break;

		default:

			break;
		}

		int y = GameCore.HEIGHT - softKeyHeight;

		// The left label sits at x 2 and the right label at x 174, two pixels in from each side of
		// the 176 width.
		Drawing.drawString(17, g, left, 2, y, 0x14);
		Drawing.drawString(17, g, right, 174, y, 0x18);
	}
}
