import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes the data files the game reads from the root of its jar, each in the layout of its reader
 * in BlackjackCanvas and AnimatedSprite: the strings of both languages, the bitmap font and its
 * glyph index, the pictures (flat placeholders), flags, animations, sounds and strategy charts.
 * Run by the build: java GenerateData.java OUTPUT_DIR
 */
public class GenerateData
{
	// Label texts, index by index (labels.md). Label 0 is common to both languages: it is read
	// before a language is chosen. In wrapped texts '\n' breaks a line, a line starting with
	// '\u00A4' is highlighted and one starting with '\u00A7' is a half-line gap.
	static final String COMMON[] = {"OK"};

	static final String EN[] = {
		/* 1 */ "Strategy trainer", "-", "Blackjack", "Back", "More", "Menu", "-", "Hand",
		/* 9 */ "Hit", "Stand", "Double", "Split", "Surrender", "Insurance?", "Yes", "No",
		/* 17 */ "10", "50", "100", "500", "Clear", "Repeat bet", "Deal",
		/* 24 */ "Game over", "Bankrupt!", "No new highscore.", "Press select to play again.",
		"Press select to enter your initials.", "New highscore!", "Your initials:",
		/* 31 */ "Basic strategy says: hit.", "Basic strategy says: stand.",
		"Basic strategy says: double down.", "Basic strategy says: split the pair.",
		"Basic strategy says: surrender.", "Insurance loses in the long run: say no.",
		/* 37 */ "Take another card.", "Stand on this hand.", "Double your bet and take one card.",
		"Split them into two hands.", "Give up half your bet.",
		/* 42 */ "Learn", "Play", "Highscores", "Options", "Help", "About", "Exit",
		/* 49 */ "-", "-", "-", "-", "-", "-",
		/* 55 */ "Menu", "Six decks", "European", "Single deck", "Cards up", "Custom table",
		/* 61 */ "Keys", "Modes", "Rules", "Strategy",
		/* 65 */ "Continue", "Help", "Options", "Rules", "Main menu",
		/* 70 */ "Sound", "Animations", "Hints", "Marks", "Marks and box", "Off",
		/* 76 */ "Play", "Decks", "Payouts", "Dealer cards", "Soft 17", "Ties", "Doubling",
		"Splitting", "Surrender", "Table look",
		/* 86 */ "Decks", "BJ pays", "3:2", "2:1", "6:5", "1:1",
		/* 92 */ "Suited blackjack pays 2:1", "Ace and ten after a split count as blackjack",
		"Player's 21 always wins",
		/* 95 */ "Double down on", "Any two cards", "Hard 9-11", "Hard 10-11", "9-11 soft or hard",
		/* 100 */ "No doubling after a split", "Split aces may draw more cards",
		"No splitting fours, fives or tens",
		/* 103 */ "Ties push from", "17", "18", "19", "20", "21", "Never",
		/* 110 */ "Dealer's second card", "Hole card, peek", "No hole card", "Both face up",
		"Dealer does not peek under a ten",
		/* 115 */ "Dealer on soft 17", "Stands", "Hits", "Surrender", "Not allowed", "Allowed",
		/* 121 */ "Card back", "Table colour", "Red", "Blue", "Table cloth", "Green", "Blue", "Red",
		/* 129 */ "Card front", "Classic", "Large",
		/* 132 */ "\u00A4Quit the game?\n\u00A7\nSelect quits, back returns to the menu.",
		/* 133 */ "\u00A4Menus\nUp and down choose, select (or 5) opens, the right soft key goes back.\n"
			+ "\u00A7\n\u00A4At the table\nThe options are numbered: press their digit, or move with "
			+ "up and down and press select.\nChips: 1 is 10, 2 is 50, 3 is 100, 4 is 500. 5 repeats "
			+ "the last bet, 6 clears the bet, 0 deals.\nDuring a hand the right soft key opens the "
			+ "menu.",
		/* 134 */ "\u00A4Learn\nPlay at your own pace. The play that basic strategy suggests is marked "
			+ "beside the options, and with hints set to box it is explained first.\n\u00A7\n"
			+ "\u00A4Play\n20 hands are scored: every choice is compared with basic strategy and "
			+ "the share of right choices is your score. The best scores of each table are kept. "
			+ "Below 10 chips you are bankrupt.",
		/* 135 */ "\u00A4Tables\nEach table has its own rules: the number of decks, what a "
			+ "blackjack pays, whether the dealer checks his second card, hits or stands on a soft "
			+ "17, when ties push, when you may double, split or surrender.\n\u00A7\nThe custom "
			+ "table lets you set every rule and the look of the table yourself. Rules shows the "
			+ "rules of the table you play.",
		/* 136 */ "\u00A4Basic strategy\nFor every hand against the dealer's card there is one "
			+ "best play. Learn it table by table: hard totals, soft totals (with an ace counted "
			+ "as 11) and pairs.\n\u00A7\nNever take insurance. Double and split when the dealer "
			+ "is weak, stand on stiff hands against a small card.",
		/* 137 */ "Blackjack trainer\n\u00A7\nLearn basic strategy and test it over 20 scored hands "
			+ "at four tables or your own."
	};

	/**
	 * DE must keep EN's order and count; writeStrings rejects any other count.
	 */
	static final String DE[] = {
		/* 1 */ "Strategie-Trainer", "-", "Blackjack", "Zurück", "Weiter", "Menü", "-", "Hand",
		/* 9 */ "Karte", "Stehen", "Doppeln", "Teilen", "Aufgeben", "Versichern?", "Ja", "Nein",
		/* 17 */ "10", "50", "100", "500", "Löschen", "Wiederholen", "Geben",
		/* 24 */ "Spielende", "Pleite!", "Kein neuer Rekord.", "Auswahl drücken für ein neues Spiel.",
		"Auswahl drücken und Initialen eingeben.", "Neuer Rekord!", "Deine Initialen:",
		/* 31 */ "Die Strategie rät: Karte nehmen.", "Die Strategie rät: stehen bleiben.",
		"Die Strategie rät: verdoppeln.", "Die Strategie rät: das Paar teilen.",
		"Die Strategie rät: aufgeben.", "Versicherung verliert auf Dauer: Nein.",
		/* 37 */ "Nimm noch eine Karte.", "Bleib bei dieser Hand.",
		"Einsatz verdoppeln, eine Karte.", "In zwei Hände teilen.",
		"Gib die Hälfte des Einsatzes auf.",
		/* 42 */ "Lernen", "Spielen", "Bestenliste", "Optionen", "Hilfe", "Info", "Beenden",
		/* 49 */ "-", "-", "-", "-", "-", "-",
		/* 55 */ "Menü", "Sechs Decks", "Europäisch", "Ein Deck", "Offene Karten", "Eigener Tisch",
		/* 61 */ "Tasten", "Modi", "Regeln", "Strategie",
		/* 65 */ "Fortsetzen", "Hilfe", "Optionen", "Regeln", "Hauptmenü",
		/* 70 */ "Ton", "Animationen", "Hinweise", "Markierung", "Mit Hinweisbox", "Aus",
		/* 76 */ "Spielen", "Decks", "Auszahlung", "Dealerkarten", "Soft 17", "Gleichstand",
		"Verdoppeln", "Teilen", "Aufgeben", "Tischdesign",
		/* 86 */ "Decks", "BJ zahlt", "3:2", "2:1", "6:5", "1:1",
		/* 92 */ "Blackjack in einer Farbe zahlt 2:1", "Ass und Zehn nach Teilen zählen als Blackjack",
		"21 des Spielers gewinnt immer",
		/* 95 */ "Verdoppeln bei", "Zwei Karten", "Hart 9-11", "Hart 10-11", "9-11 soft/hart",
		/* 100 */ "Kein Verdoppeln nach Teilen", "Geteilte Asse dürfen weiter ziehen",
		"Vieren, Fünfen und Zehnen nicht teilen",
		/* 103 */ "Gleichstand unentschieden ab", "17", "18", "19", "20", "21", "Nie",
		/* 110 */ "Zweite Karte des Dealers", "Verdeckt, Check", "Keine zweite", "Beide offen",
		"Dealer prüft nicht bei einer Zehn",
		/* 115 */ "Dealer bei Soft 17", "Steht", "Zieht", "Aufgeben", "Nicht erlaubt", "Erlaubt",
		/* 121 */ "Kartenrücken", "Tischfarbe", "Rot", "Blau", "Tischtuch", "Grün", "Blau", "Rot",
		/* 129 */ "Kartenbild", "Klassisch", "Groß",
		/* 132 */ "\u00A4Spiel beenden?\n\u00A7\nAuswahl beendet, Zurück führt ins Menü.",
		/* 133 */ "\u00A4Menüs\nHoch und runter wählen, Auswahl (oder 5) öffnet, die rechte "
			+ "Softtaste geht zurück.\n\u00A7\n\u00A4Am Tisch\nDie Optionen sind nummeriert: "
			+ "ihre Ziffer drücken, oder mit hoch und runter wählen und Auswahl drücken.\nChips: 1 "
			+ "ist 10, 2 ist 50, 3 ist 100, 4 ist 500. 5 wiederholt den letzten Einsatz, 6 löscht "
			+ "ihn, 0 gibt.\nWährend einer Hand öffnet die rechte Softtaste das Menü.",
		/* 134 */ "\u00A4Lernen\nSpiel in Ruhe. Der Zug, den die Grundstrategie vorschlägt, ist "
			+ "neben den Optionen markiert; mit Hinweisbox wird er zuerst erklärt.\n\u00A7\n"
			+ "\u00A4Spielen\n20 Hände werden gewertet: jede Wahl wird mit der Grundstrategie "
			+ "verglichen, der Anteil richtiger Züge ist deine Wertung. Die besten Wertungen jedes "
			+ "Tisches bleiben. Unter 10 Chips bist du pleite.",
		/* 135 */ "\u00A4Tische\nJeder Tisch hat eigene Regeln: die Zahl der Decks, was ein "
			+ "Blackjack zahlt, ob der Dealer seine zweite Karte prüft, bei Soft 17 zieht oder "
			+ "steht, wann Gleichstand unentschieden ist, wann du verdoppeln, teilen oder aufgeben "
			+ "darfst.\n\u00A7\nAm eigenen Tisch stellst du jede Regel und das Aussehen selbst ein. "
			+ "Regeln zeigt die Regeln des Tisches, an dem du spielst.",
		/* 136 */ "\u00A4Grundstrategie\nFür jede Hand gegen die Karte des Dealers gibt es einen "
			+ "besten Zug. Lerne sie Tabelle für Tabelle: harte Summen, weiche Summen (mit einem "
			+ "Ass als 11) und Paare.\n\u00A7\nNie versichern. Verdoppeln und teilen, wenn der "
			+ "Dealer schwach ist; bei schwachen Händen gegen eine kleine Karte stehen bleiben.",
		/* 137 */ "Blackjack-Trainer\n\u00A7\nLerne die Grundstrategie und prüfe sie in 20 "
			+ "gewerteten Händen an vier Tischen oder deinem eigenen."
	};

	// Text colours of the three font palettes: normal, dim, highlighted.
	static final int FONT_COLOURS[] = {0xFFFFFF, 0x8C8C8C, 0xFFD23C};
	static final int GLYPH_ROW_HEIGHT = 14;

	// Placeholder pictures, slot: width, height, colour (resources.md, "Image slots"). Slots 1-3
	// are the font; 40-59 share one palette (PALETTE_40_59) and index a colour of it instead.
	static final int SLOTS[][] = {
		/* 4 menu background, 5 bottom bar */ {4, 134, 152, 0x1E3C28}, {5, 134, 29, 0x14281C},
		/* 6, 7 tick on, off */ {6, 9, 9, 0x3CC850}, {7, 9, 9, 0x505050},
		/* 8, 9 table cloths */ {8, 134, 12, 0x1F6B3A}, {9, 134, 12, 0x1F3F6B},
		/* 10, 11 card fronts panel */ {10, 134, 4, 0x2A5A3A}, {11, 134, 4, 0x3A3A5A},
		/* 12-21 chips: 50, 100, 10, 500, 5 */ {12, 11, 8, 0xD03030}, {13, 11, 8, 0xB02020},
		{14, 11, 8, 0x3050D0}, {15, 11, 8, 0x2040B0}, {16, 11, 8, 0xE0E0E0}, {17, 11, 8, 0xC0C0C0},
		{18, 11, 8, 0x303030}, {19, 11, 8, 0x202020}, {20, 11, 8, 0x30B040}, {21, 11, 8, 0x209030},
		/* 22 chip counter */ {22, 134, 31, 0x14281C},
		/* 23, 24 right, wrong */ {23, 18, 16, 0x30C030}, {24, 18, 16, 0xD03030},
		/* 25 chosen mark, 26 hint icon, 27 suggestion mark */ {25, 6, 10, 0x60A0FF},
		{26, 20, 20, 0xFFD23C}, {27, 6, 10, 0xFFD23C},
		/* 28, 32 seat highlighted, plain */ {28, 64, 26, 0x2E7A48}, {32, 64, 26, 0x245C38},
		/* 29 BJ, 30 BUST */ {29, 20, 10, 0xFFD23C}, {30, 26, 8, 0xD03030},
		/* 31 dealer box */ {31, 38, 14, 0x245C38},
		/* 33, 34 scroll arrows */ {33, 9, 5, 0xFFD23C}, {34, 9, 5, 0xFFD23C},
		/* 35, 36 option row arrows */ {35, 5, 9, 0xFFD23C}, {36, 5, 9, 0xFFD23C},
		/* 37-39 sparkles */ {37, 3, 3, 0xFFFFC0}, {38, 5, 5, 0xFFFFFF}, {39, 3, 3, 0xFFE080},
		/* 40 table background */ {40, 134, 176, 0},
		/* 41-45 payout signs */ {41, 24, 10, 1}, {42, 24, 10, 1}, {43, 24, 10, 1}, {44, 24, 10, 1},
		{45, 24, 10, 1},
		/* 46 chip shadow */ {46, 11, 8, 2},
		/* 47-59 card-flight frames */ {47, 20, 28, 3}, {48, 20, 28, 3}, {49, 20, 28, 3},
		{50, 20, 28, 3}, {51, 20, 28, 3}, {52, 20, 28, 3}, {53, 20, 28, 3}, {54, 20, 28, 3},
		{55, 20, 28, 3}, {56, 20, 28, 3}, {57, 20, 28, 3}, {58, 20, 28, 3}, {59, 20, 28, 3},
		/* plain PNGs: 60 card sheet, 61 rank pips, 62 title bar, 63 cloth */
		{60, 104, 88, 0xF4F4F0}, {61, 65, 12, 0xF4F4F0}, {62, 120, 14, 0x6B1A10},
		{63, 134, 12, 0x6B1F1F}
	};
	// Slots 40-59: table, payout signs, chip shadow, card back; red.pal and blue.pal recolour the
	// card back for card backs 1 and 2.
	static final int PALETTE_40_59[] = {0x0F5A2D, 0xC8A03C, 0x0A2814, 0x0F5A2D};
	static final int RED_CARD_BACK = 0xB01818, BLUE_CARD_BACK = 0x1830B0;
	static final int FIRST_PLAIN_SLOT = 60;

	// Animation sequences: 0 and 1 the sparkles (image slots), 2-11 card moves (-1: the card).
	static final short ANIMS[][] = {
		{37, 38, 39, 38, 37}, {39, 38, 37},
		{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1},
		{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1},
		{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}
	};

	// Sounds, as the notes of a short MIDI tune: 0 game over, 1 bankrupt, 2 correct choice,
	// 3 new highscore.
	static final int SOUNDS[][] = {{67, 64, 60}, {48, 43, 36}, {72, 76}, {60, 64, 67, 72}};

	// Basic strategy (resources.md, "Strategy charts"). Cell letters: H hit, D double or hit,
	// S stand, R surrender or hit, T surrender or stand, Q split if doubling after a split is
	// allowed or hit, P split, E split if doubling after a split is allowed or double, F the same
	// or stand, X double or stand. lookupAction applies the table's rules to the fallbacks.
	static final String CELL_LETTERS = "HDSRTQPEFX";
	/**
	 * Parallel to CELL_LETTERS in order and length. X is written as 11, so codes 9 and 10 never
	 * appear.
	 */
	static final int CELL_CODES[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 11};

	// One dealer card showing, four or more decks, dealer stands on soft 17 and checks for
	// blackjack. Columns: the dealer's card 2 3 4 5 6 7 8 9 T A.
	static final String CHART[][] = {
		{"5", "HHHHHHHHHH"}, {"6", "HHHHHHHHHH"}, {"7", "HHHHHHHHHH"}, {"8", "HHHHHHHHHH"},
		{"9", "HDDDDHHHHH"}, {"10", "DDDDDDDDHH"}, {"11", "DDDDDDDDDH"}, {"12", "HHSSSHHHHH"},
		{"13", "SSSSSHHHHH"}, {"14", "SSSSSHHHHH"}, {"15", "SSSSSHHHRH"}, {"16", "SSSSSHHRRR"},
		{"17", "SSSSSSSSSS"}, {"18", "SSSSSSSSSS"}, {"19", "SSSSSSSSSS"}, {"20", "SSSSSSSSSS"},
		{"21", "SSSSSSSSSS"},
		{"A2", "HHHDDHHHHH"}, {"A3", "HHHDDHHHHH"}, {"A4", "HHDDDHHHHH"}, {"A5", "HHDDDHHHHH"},
		{"A6", "HDDDDHHHHH"}, {"A7", "SXXXXSSHHH"}, {"A8", "SSSSSSSSSS"}, {"A9", "SSSSSSSSSS"},
		{"22", "QQPPPPHHHH"}, {"33", "QQPPPPHHHH"}, {"44", "HHHQQHHHHH"}, {"55", "DDDDDDDDHH"},
		{"66", "QPPPPHHHHH"}, {"77", "PPPPPPHHHH"}, {"88", "PPPPPPPPPP"}, {"99", "PPPPPSPPSS"},
		{"TT", "SSSSSSSSSS"}, {"AA", "PPPPPPPPPP"}
	};

	// Each chart: its name, then its changes to CHART as hand:dealer card=letter.
	static final String H17[] = {"11:A=D", "A7:2=X", "A8:6=X", "15:A=R", "17:A=T"};
	static final String TWO_DECKS[] = {"9:2=D", "11:A=D"};
	static final String ONE_DECK[] = {"9:2=D", "11:A=D", "8:5=D", "8:6=D", "A2:4=D", "A3:4=D",
		"A6:2=D", "A7:A=S", "A8:6=X", "22:2=P", "33:8=Q", "44:4=Q", "66:7=Q", "77:8=Q", "77:T=S"};
	/**
	 * Entry 0 holds the file name. The remaining lists are applied to CHART in order.
	 */
	static final String CHARTS[][][] = {
		{{"bj_4d_s17"}}, {{"bj_4d_h17"}, H17},
		{{"bj_2d_s17"}, TWO_DECKS}, {{"bj_2d_h17"}, TWO_DECKS, H17},
		{{"bj_1d_s17"}, ONE_DECK}, {{"bj_1d_h17"}, ONE_DECK, H17, {"A7:A=H"}},
		// no hole card: a dealer blackjack takes doubles and splits too
		{{"bj_euro"}, {"11:T=H", "11:A=H", "15:T=H", "16:9=H", "16:T=H", "16:A=H", "88:T=H",
			"88:A=H", "AA:A=H"}}
	};

	// Both dealer cards showing, dealer stands on soft 17, ties lose. Columns: the dealer's hard
	// total 4 to 20 (soft 18 to 20 as 18 to 20), then soft 12 (A,A), soft 13 to 17. Against 17 and
	// more the player draws to beat the total; against 12 to 16 the dealer must draw and may bust.
	static final String DE_CHART[][] = {
		{"5", "HHHHHHHHHHDDDHHHHHHHHHH"}, {"6", "HHHHHHHHHHDDDHHHHHHHHHH"},
		{"7", "HHHHHHHHHHDDDHHHHHHHHHH"}, {"8", "HHHHHHHHHHDDDHHHHHHHHHH"},
		{"9", "DDDHHHHHDDDDDHHHHHHHHHH"}, {"10", "DDDDDDHHDDDDDHHHHHDDDDH"},
		{"11", "DDDDDDDHHHDDDHHHHHDDDDH"}, {"12", "SSSHHHHHSSSSSHHHHHHHHHH"},
		{"13", "SSSHHHHHSSSSSHHHHHHHHHH"}, {"14", "SSSHHHHHSSSSSHHHHHHHHHH"},
		{"15", "SSSHHHHHSSSSSHHHHHHHHHH"}, {"16", "SSSHHHHHSSSSSHHHHHHHHHH"},
		{"17", "SSSSSSSSSSSSSHHHHSSSSSH"}, {"18", "SSSSSSSSSSSSSSHHHSSSSSS"},
		{"19", "SSSSSSSSSSSSSSSHHSSSSSS"}, {"20", "SSSSSSSSSSSSSSSSHSSSSSS"},
		{"21", "SSSSSSSSSSSSSSSSSSSSSSS"},
		{"A2", "HDDHHHHHDDDDDHHHHHHHHHH"}, {"A3", "HDDHHHHHDDDDDHHHHHHHHHH"},
		{"A4", "DDDHHHHHDDDDDHHHHHHHHHH"}, {"A5", "DDDHHHHHDDDDDHHHHHHHHHH"},
		{"A6", "DDDHHHHHDDDDDHHHHHHHHHH"}, {"A7", "XXXSSHHHXXXXXSHHHHSSSSS"},
		{"A8", "SSSSSSSSSSSSSSSHHSSSSSS"}, {"A9", "SSSSSSSSSSSSSSSSHSSSSSS"},
		{"A10", "SSSSSSSSSSSSSSSSSSSSSSS"},
		{"22", "PPPPHHHHPPPPPHHHHHPPHHH"}, {"33", "PPPPHHHHPPPPPHHHHHPPHHH"},
		{"44", "HQQHHHHHPPPPPHHHHHHHHHH"}, {"55", "DDDDDDHHDDDDDHHHHHDDDDH"},
		{"66", "PPPHHHHHPPPPPHHHHHHHHHH"}, {"77", "PPPPHHHHPPPPPHHHHHPPHHH"},
		{"88", "PPPPPPPPPPPPPHHHHPPPPPH"}, {"99", "PPPSPPSSPPPPPSHHHSSSPPS"},
		{"TT", "SSSSSSSSSSSSSSSSHSSSSSS"}, {"AA", "PPPPPPPPPPPPPPPPPPPPPPP"}
	};

	static File out;

	public static void main(final String[] args) throws IOException
	{
		// Without args[0] the run stops with ArrayIndexOutOfBoundsException. The result of mkdirs
		// is not checked, so an unusable directory shows up as an IOException at the first write.
		out = new File(args[0]);
		out.mkdirs();
		writeStrings();
		writeGraphics();
		writeAnims();
		writeSounds();
		writeCharts();
	}

	/**
	 * Replaces any existing file of that name.
	 */
	static void write(final String name, final byte[] data) throws IOException
	{
		try (FileOutputStream os = new FileOutputStream(new File(out, name)))
		{
			os.write(data);
		}
	}

	interface Writer
	{
		void write(DataOutputStream dos) throws IOException;
	}

	static byte[] bytes(final Writer w) throws IOException
	{
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(bos);
		w.write(dos);
		dos.flush();
		return bos.toByteArray();
	}

	// strings.dat: languages, then the common strings, then each language's block (loadStrings,
	// loadLanguage); lang.pal and lang<code>.dta: the flags (blank).
	static void writeStrings() throws IOException
	{
		final String codes[] = {"en", "de"};
		final String names[] = {"English", "Deutsch"};
		final String texts[][] = {EN, DE};
		final byte blocks[][] = new byte[2][];
		for (int i = 0; i < 2; ++i)
		{
			final String lang[] = texts[i];
			// The header stores one label count, EN.length, for all languages, so every language
			// needs exactly that many labels.
			if (lang.length != EN.length)
				throw new IllegalStateException(codes[i] + ": " + lang.length + " labels");
			// The blocks are built first because the header needs each block's offset before any
			// block is written.
			blocks[i] = bytes(dos -> {
				// writeUTF prefixes each string with its length and throws on more than 65535
				// encoded bytes.
				for (final String s : lang)
					dos.writeUTF(s);
			});
		}
		write("strings.dat", bytes(dos -> {
			dos.writeByte(codes.length);
			dos.writeShort(EN.length);
			dos.writeShort(COMMON.length);
			// Offsets count from the start of the first language block. writeShort keeps only the
			// low 16 bits, so all blocks before the last must fit in 65536 bytes.
			int offset = 0;
			for (int i = 0; i < codes.length; ++i)
			{
				dos.writeUTF(codes[i]);
				dos.writeUTF(names[i]);
				dos.writeShort(offset);
				offset += blocks[i].length;
			}
			for (final String s : COMMON)
				dos.writeUTF(s);
			for (final byte block[] : blocks)
				dos.write(block);
		}));

		write("lang.pal", palette(new int[] {0x808080}, null));
		// Each flag is a 16 by 11 pattern of index 0, drawn in lang.pal's single grey.
		for (final String code : codes)
			write("lang" + code + ".dta", pattern(16, 11, new byte[16 * 11]));
	}

	// bitmaps.dat (loadGraphics), sf.idx (loadGlyphIndex), red.pal, blue.pal and the logo.
	static void writeGraphics() throws IOException
	{
		final List<byte[]> palettes = new ArrayList<>();
		final List<byte[]> patterns = new ArrayList<>();
		final List<byte[]> plain = new ArrayList<>();
		// One ref per pattern slot 1-59. Slots from FIRST_PLAIN_SLOT on have no ref.
		final int refs[] = new int[FIRST_PLAIN_SLOT - 1];

		// slots 1-3: one font pattern, three palettes
		final byte font[] = fontPattern();
		patterns.add(font);
		for (int i = 0; i < 3; ++i)
		{
			final int c = FONT_COLOURS[i];
			// Four entries of one colour with alphas 0, 96, 176 and 255. The font's indices 0-3
			// choose only the opacity, so one pattern serves all three text colours.
			palettes.add(palette(new int[] {c, c, c, c}, new int[] {0, 96, 176, 255}));
			// A ref holds the palette index in its high 16 bits and the pattern index in its low
			// 16. All three font slots point at pattern 0, the strip added above.
			refs[i] = (palettes.size() - 1) << 16;
		}

		// The index of the palette shared by slots 40-59: 3, right after the three font palettes.
		final int shared = palettes.size();
		palettes.add(palette(PALETTE_40_59, null));
		// red.pal and blue.pal repeat entries 0-2 of PALETTE_40_59, so swapping one in changes
		// only entry 3.
		write("red.pal", palette(new int[] {PALETTE_40_59[0], PALETTE_40_59[1], PALETTE_40_59[2],
			RED_CARD_BACK}, null));
		write("blue.pal", palette(new int[] {PALETTE_40_59[0], PALETTE_40_59[1], PALETTE_40_59[2],
			BLUE_CARD_BACK}, null));

		for (final int s[] : SLOTS)
		{
			final int slot = s[0], w = s[1], h = s[2], colour = s[3];
			// Plain PNGs keep their SLOTS order, which is also their order in bitmaps.dat.
			if (slot >= FIRST_PLAIN_SLOT)
			{
				plain.add(plainPng(w, h, colour));
				continue;
			}
			final byte pixels[] = new byte[w * h];
			int pal;
			if (slot >= 40)
			{
				// Here the colour is an index into PALETTE_40_59 and fills every pixel. Index 3 is
				// the card back, the only entry that red.pal and blue.pal change.
				Arrays.fill(pixels, (byte) colour);
				pal = shared;
			}
			else
			{
				// Slots 4-39 each get a one-entry palette. Their pixels stay zero, so each slot is
				// a flat block of its colour.
				palettes.add(palette(new int[] {colour}, null));
				pal = palettes.size() - 1;
			}
			patterns.add(pattern(w, h, pixels));
			// Slot n is stored at refs[n - 1]. Slot 4 gets palette 4 (after the three font
			// palettes and the shared one) and pattern 1, so its ref is 0x40001. Slot 40 gets
			// palette 3 and pattern 37, so its ref is 0x30025. Both indices must stay below 65536.
			refs[slot - 1] = (pal << 16) | (patterns.size() - 1);
		}

		// Layout: four counts, plain offsets, refs, palette offsets, pattern offsets, then the
		// plain, palette and pattern bytes. Each offset table counts from the start of its own
		// data block.
		write("bitmaps.dat", bytes(dos -> {
			dos.writeShort(plain.size());
			dos.writeShort(refs.length);
			dos.writeShort(palettes.size());
			dos.writeShort(patterns.size());
			offsets(dos, plain);
			for (final int ref : refs)
				dos.writeInt(ref);
			offsets(dos, palettes);
			offsets(dos, patterns);
			for (final byte b[] : plain)
				dos.write(b);
			for (final byte b[] : palettes)
				dos.write(b);
			for (final byte b[] : patterns)
				dos.write(b);
		}));

		// The logo is loaded by drawLoadingScreen under its own name; it is taken from there.
		final String canvas = new String(Files.readAllBytes(Path.of("src/main/java/BlackjackCanvas.java")),
			"UTF-8");
		// The first createImage call with a quoted .png path anywhere in BlackjackCanvas.java
		// supplies the name. That path is relative to the working directory, so the build must run
		// from the project root. The leading slash is not captured, so the logo lands at the root
		// of OUTPUT_DIR.
		final Matcher logo = Pattern.compile("createImage\\(\"/([^\"]+\\.png)\"\\)").matcher(canvas);
		if (!logo.find())
			throw new IllegalStateException("no logo name in drawLoadingScreen");
		write(logo.group(1), plainPng(60, 20, 0x1E3C28));
	}

	// a start offset, then one end offset per item
	static void offsets(final DataOutputStream dos, final List<byte[]> items) throws IOException
	{
		// Writes items.size() + 1 ints. Items of 10 and 20 bytes give 0, 10 and 30, so item i
		// spans from value i to value i + 1.
		int offset = 0;
		dos.writeInt(offset);
		for (final byte b[] : items)
			dos.writeInt(offset += b.length);
	}

	/**
	 * The font strip: three rows of GLYPH_ROW_HEIGHT pixels, chars 33-96, 97-198 and 199-255, as
	 * layoutText reads them. Writes sf.idx with the x offset of each glyph: a row's offsets, then
	 * the end of its last glyph, which layoutText skips as the next row's start.
	 */
	static byte[] fontPattern() throws IOException
	{
		// Java substitutes a default font when this family is not installed, so the strip and
		// sf.idx depend on the fonts of the build machine.
		final Font f = new Font("DejaVu Sans Condensed", Font.BOLD, 11);
		final BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		final FontMetrics fm = probe.createGraphics().getFontMetrics(f);
		final int rows[][] = {{33, 96}, {97, 198}, {199, 255}};
		// 226 entries: 64 glyphs plus an end in row 0 (65), 102 plus one (103) and 57 plus one
		// (58).
		final short index[] = new short[226];
		int n = 0, width = 0;
		final int x[][] = new int[3][];
		for (int r = 0; r < 3; ++r)
		{
			int pos = 0;
			x[r] = new int[rows[r][1] - rows[r][0] + 1];
			for (int c = rows[r][0]; c <= rows[r][1]; ++c)
			{
				x[r][c - rows[r][0]] = pos;
				// index holds shorts, so every x offset must stay below 32768.
				index[n++] = (short) pos;
				// a glyph's cell is its advance plus one column, which the next glyph overlaps;
				// one more unused column keeps the cells apart
				pos += Math.max(fm.charWidth((char) c), 2) + 2;
			}
			index[n++] = (short) pos;
			width = Math.max(width, pos);
		}
		write("sf.idx", bytes(dos -> {
			dos.writeInt(index.length);
			for (final short s : index)
				dos.writeShort(s);
		}));

		final BufferedImage img = new BufferedImage(width, 3 * GLYPH_ROW_HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
		final Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(f);
		g.setColor(Color.WHITE);
		for (int r = 0; r < 3; ++r)
			for (int c = rows[r][0]; c <= rows[r][1]; ++c)
				g.drawString(String.valueOf((char) c), x[r][c - rows[r][0]],
					r * GLYPH_ROW_HEIGHT + 11);
		final byte pixels[] = new byte[width * 3 * GLYPH_ROW_HEIGHT];
		for (int py = 0; py < 3 * GLYPH_ROW_HEIGHT; ++py)
			for (int px = 0; px < width; ++px)
				pixels[py * width + px] = (byte) ((img.getRaster().getSample(px, py, 0) + 42) / 85);
		return pattern(width, 3 * GLYPH_ROW_HEIGHT, pixels);
	}

	// anims.dat (AnimatedSprite.loadFrames)
	static void writeAnims() throws IOException
	{
		write("anims.dat", bytes(dos -> {
			// writeByte keeps only the low 8 bits, so at most 255 sequences of 255 frames fit. -1
			// is written as 0xFFFF.
			dos.writeByte(ANIMS.length);
			for (final short seq[] : ANIMS)
			{
				dos.writeByte(seq.length);
				for (final short s : seq)
					dos.writeShort(s);
			}
		}));
	}

	// sounds.dat (loadSounds): count, count + 1 offsets, the MIDI files
	static void writeSounds() throws IOException
	{
		final List<byte[]> midis = new ArrayList<>();
		for (final int notes[] : SOUNDS)
			midis.add(midi(notes));
		write("sounds.dat", bytes(dos -> {
			// Count, then count + 1 offsets measured from the start of the first MIDI file.
			dos.writeInt(midis.size());
			offsets(dos, midis);
			for (final byte b[] : midis)
				dos.write(b);
		}));
	}

	// a format 0 MIDI file: the notes one after another, an eighth each at 120 bpm
	static byte[] midi(final int notes[]) throws IOException
	{
		final byte track[] = bytes(dos -> {
			for (final int note : notes)
			{
				// Each note-on has delta 0 and its note-off delta 48. At 96 ticks per quarter, 48
				// ticks is an eighth note; with no tempo event MIDI plays at 120 bpm, so each note
				// lasts 0.25 s and {72, 76} runs 0.5 s. 0x90 and 0x80 address channel 1, and 100
				// is the velocity. Deltas below 128 fit in one variable-length byte.
				dos.write(new byte[] {0, (byte) 0x90, (byte) note, 100});
				dos.write(new byte[] {48, (byte) 0x80, (byte) note, 0});
			}
			// The end-of-track meta event, which every MIDI track must end with.
			dos.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
		});
		return bytes(dos -> {
			dos.writeBytes("MThd");
			// Header length 6, format 0, one track, 96 ticks per quarter note.
			dos.writeInt(6);
			dos.writeShort(0);
			dos.writeShort(1);
			dos.writeShort(96);
			dos.writeBytes("MTrk");
			// Each note takes 8 bytes and the end event 4, so {67, 64, 60} gives a 28-byte track.
			dos.writeInt(track.length);
			dos.write(track);
		});
	}

	// bj_*.bmp.ary (loadStrategyFile): int length, then the cells row by row
	static void writeCharts() throws IOException
	{
		for (final String chart[][] : CHARTS)
		{
			// Each chart starts from a fresh copy of CHART's rows, so changes never reach CHART or
			// the next chart.
			final String rows[][] = new String[CHART.length][];
			for (int r = 0; r < rows.length; ++r)
				rows[r] = CHART[r].clone();
			// Change lists apply in order, and a later change of the same cell wins. For example,
			// bj_1d_h17 gets A7:A=S from ONE_DECK and then A7:A=H last.
			for (int i = 1; i < chart.length; ++i)
				for (final String change : chart[i])
				{
					// The hand must equal a row name exactly. A hand with no row changes nothing
					// and raises no error.
					final String hand = change.substring(0, change.indexOf(':'));
					// The dealer card is the one character before '=', so it must be 2-9, T or A.
					// Any other character gives -1 and the substring call throws. Example:
					// "16:9=H" is column 7 and turns "SSSSSHHRRR" into "SSSSSHHHRR".
					final int column = "23456789TA".indexOf(change.charAt(change.indexOf('=') - 1));
					for (final String row[] : rows)
						if (row[0].equals(hand))
							row[1] = row[1].substring(0, column) + change.charAt(change.length() - 1)
								+ row[1].substring(column + 1);
				}
			writeChart(chart[0][0], rows);
		}
		writeChart("bj_de_s17", DE_CHART);
		// dealer hits soft 17: the dealer's soft 17 is played as the soft 16 beside it
		final String h17[][] = new String[DE_CHART.length][];
		for (int r = 0; r < h17.length; ++r)
			h17[r] = new String[] {DE_CHART[r][0], DE_CHART[r][1].substring(0, 22) + DE_CHART[r][1].charAt(21)};
		writeChart("bj_de_h17", h17);
	}

	static void writeChart(final String name, final String rows[][]) throws IOException
	{
		final ByteArrayOutputStream cells = new ByteArrayOutputStream();
		for (final String row[] : rows)
			for (final char letter : row[1].toCharArray())
				cells.write(CELL_CODES[CELL_LETTERS.indexOf(letter)]);
		write(name + ".bmp.ary", bytes(dos -> {
			// One byte per cell, so the length equals the cell count.
			dos.writeInt(cells.size());
			cells.writeTo(dos);
		}));
	}

	static byte[] chunk(final String type, final byte data[]) throws IOException
	{
		return bytes(dos -> {
			// A PNG chunk is length, four-letter type, data, then a CRC over the type and data
			// only, stored big-endian.
			dos.writeInt(data.length);
			final byte t[] = type.getBytes("US-ASCII");
			dos.write(t);
			dos.write(data);
			final CRC32 crc = new CRC32();
			crc.update(t);
			crc.update(data);
			dos.writeInt((int) crc.getValue());
		});
	}

	/** A palette as buildPng inserts it: a PLTE chunk, and a tRNS chunk where alphas are given. */
	static byte[] palette(final int colours[], final int alphas[]) throws IOException
	{
		final byte plte[] = new byte[colours.length * 3];
		for (int i = 0; i < colours.length; ++i)
		{
			// Colours are 0xRRGGBB; the byte casts drop any bits above 23.
			plte[i * 3] = (byte) (colours[i] >> 16);
			plte[i * 3 + 1] = (byte) (colours[i] >> 8);
			plte[i * 3 + 2] = (byte) colours[i];
		}
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(chunk("PLTE", plte));
		// Entries past the last alpha stay opaque in PNG. With null, no tRNS is written and every
		// entry is opaque.
		if (alphas != null)
		{
			final byte trns[] = new byte[alphas.length];
			for (int i = 0; i < alphas.length; ++i)
				trns[i] = (byte) alphas[i];
			bos.write(chunk("tRNS", trns));
		}
		return bos.toByteArray();
	}

	/** An indexed-colour PNG without its signature and palette: IHDR, IDAT, IEND. */
	static byte[] pattern(final int w, final int h, final byte pixels[]) throws IOException
	{
		final byte ihdr[] = bytes(dos -> {
			dos.writeInt(w);
			dos.writeInt(h);
			// Bit depth 8, colour type 3 (indexed), then default compression, filter and
			// interlace.
			dos.write(new byte[] {8, 3, 0, 0, 0});
		});
		final ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// DeflaterOutputStream writes the zlib wrapper that IDAT needs. Closing it here finishes
		// the stream before raw is read.
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw))
		{
			for (int y = 0; y < h; ++y)
			{
				// Filter type 0 (none) starts each scanline, so the stored bytes are the palette
				// indices unchanged.
				z.write(0);
				z.write(pixels, y * w, w);
			}
		}
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(chunk("IHDR", ihdr));
		bos.write(chunk("IDAT", raw.toByteArray()));
		bos.write(chunk("IEND", new byte[0]));
		return bos.toByteArray();
	}

	static byte[] plainPng(final int w, final int h, final int colour) throws IOException
	{
		// TYPE_INT_RGB has no alpha, so these PNGs are opaque. ImageIO writes a complete PNG with
		// its signature, unlike pattern.
		final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = img.createGraphics();
		g.setColor(new Color(colour));
		g.fillRect(0, 0, w, h);
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}
}
