/*
 * Holds every string the game displays for one language, chosen once in the constructor: "fr"
 * selects the French set, and any other code, null included, selects the English set. Screens read
 * the public fields directly. The help pages in scrollLines start as whole paragraphs, which
 * fitToWidth later rewraps in place for a given font and width, keeping the centre mark on each
 * piece. Both branches fill the same fields with arrays of the same shapes, so a new string needs
 * a value in each branch or it stays null for that language.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Every word the game shows, in one of its languages: "en" (English) or "fr" (French).
 */
public class TextResources {

    /** Help pages start each centred line with this mark (drawScrollingText reads it). */
    private static final String CENTER_MARK = "%C%";

    /**
     * The constructor fills every field in both languages, and nothing here changes them
     * afterwards except scrollLines, which fitToWidth replaces page by page.
     */
    public String loadingText;
    /**
     * The two prompts differ only in the ON or OFF word after "*", matching the star key's sound
     * toggle described on the controls page.
     */
    public String defaultPrompt;
    public String alternatePrompt;
    public String exitLabel;
    public String pauseLabel;
    public String resumeLabel;
    public String backLabel;
    public String helpBackLabel;
    public String helpLabel;
    /**
     * The four menu items name the four help pages in scrollLines, in the same order: rules,
     * controls, blocks, then air and score.
     */
    public String firstMenuItem;
    public String secondMenuItem;
    public String thirdMenuItem;
    public String fourthMenuItem;
    public String lastMainMenuItem;
    public String fifthOptionItem;
    public String lastOptionItem;
    public String firstChoice;
    public String secondChoice;
    public String mainMenuTitle;
    public String optionMenuTitle;
    /**
     * The three mode names follow the order in which the rules page lists the modes: 5 levels, 10
     * levels, then endless.
     */
    public String firstModeName;
    public String secondModeName;
    public String thirdModeName;
    /**
     * Each question is held as an array of lines, one line per entry; both languages give each
     * question a single line.
     */
    public String[] backToTitleQuestion;
    public String[] restartQuestion;
    public String[] quitQuestion;
    /**
     * One inner array per help page. Each page's first entry is its heading, prefixed with
     * CENTER_MARK, and the rest are paragraphs that stay unwrapped until fitToWidth splits them.
     */
    public String[][] scrollLines;

    /**
     * Any code other than "fr", null included, yields English, the same fallback the constructor
     * uses, so the name shown always matches the strings loaded.
     */
    public static String languageName(String code) {
        return "fr".equals(code) ? "Fran\u00e7ais" : "English";
    }

    public TextResources(String code) {
        // Calling equals on the literal means a null code simply falls through to English instead
        // of throwing.
        if ("fr".equals(code)) {
            loadingText = "Chargement...";
            defaultPrompt = "FEU : jouer   * : son OUI";
            alternatePrompt = "FEU : jouer   * : son NON";
            exitLabel = "Quitter";
            pauseLabel = "Pause";
            resumeLabel = "Reprendre";
            backLabel = "Retour";
            helpBackLabel = "Retour";
            helpLabel = "Aide";
            firstMenuItem = "R\u00e8gles";
            secondMenuItem = "Commandes";
            thirdMenuItem = "Blocs";
            fourthMenuItem = "Air et points";
            lastMainMenuItem = "Quitter le jeu";
            fifthOptionItem = "Recommencer";
            lastOptionItem = "Retour au titre";
            firstChoice = "Oui";
            secondChoice = "Non";
            mainMenuTitle = "Aide";
            optionMenuTitle = "Pause";
            firstModeName = "Mode 5 niveaux";
            secondModeName = "Mode 10 niveaux";
            thirdModeName = "Mode sans fin";
            backToTitleQuestion = new String[] {"Revenir au titre ?"};
            restartQuestion = new String[] {"Recommencer la partie ?"};
            quitQuestion = new String[] {"Quitter le jeu ?"};
            // French help pages, page for page and paragraph for paragraph in the same order as
            // the English set below.
            scrollLines = new String[][] {
                {
                    "%C%R\u00c8GLES",
                    "Creusez vers le bas \u00e0 travers les blocs de couleur. Chaque niveau a 100 rang\u00e9es ; "
                        + "au fond, la dalle m\u00e8ne au niveau suivant.",
                    "Le mode 5 niveaux et le mode 10 niveaux finissent au but ; le mode sans fin continue tant "
                        + "qu'il vous reste des vies.",
                    "Vous avez 3 vies. Une vie est perdue sans air ou sous un bloc qui tombe ; vous repartez \u00e0 "
                        + "la m\u00eame place avec l'air plein.",
                    "Au but, chaque vie restante, chaque capsule prise et un but rapide donnent des points.",
                    "Le panneau de droite montre la profondeur, l'air, le niveau et les vies ; le score "
                        + "est en bas.",
                    "Vos trois meilleures parties de chaque mode vont au tableau des scores, choisi au "
                        + "titre sous les trois modes."
                },
                {
                    "%C%COMMANDES",
                    "Gauche / droite (4 / 6) : un appui court tourne, un appui long marche.",
                    "Haut / bas (2 / 8) : regarder en haut ou en bas.",
                    "FEU (5 / 0) : creuser le bloc devant vous.",
                    "Marchez contre un bloc pour y grimper quand la case au-dessus est libre.",
                    "Touche gauche : pause. * : son oui / non.",
                    "Sans bloc dessous, vous tombez.",
                    "Au titre, haut et bas choisissent le mode ou le tableau des scores, gauche et droite "
                        + "le foreur, et FEU lance la partie.",
                    "Le menu de pause ouvre ces pages, recommence la partie ou revient au titre."
                },
                {
                    "%C%BLOCS",
                    "Les blocs de m\u00eame couleur se tiennent et se cassent ensemble.",
                    "Un groupe sans appui tremble, puis tombe. S'il touche des blocs de sa couleur et fait 4 "
                        + "blocs ou plus, il se casse seul.",
                    "Les blocs durs se cassent au 5e coup et prennent 20 % d'air.",
                    "Les plantes \u00e9clatent au hasard.",
                    "Un bloc qui tombe sur vous vous \u00e9crase.",
                    "Les groupes pos\u00e9s sur un groupe qui tombe tremblent et tombent avec lui : un "
                        + "seul coup peut faire tomber toute une pile.",
                    "La dalle grise au fond de chaque niveau est un seul groupe : creusez-la pour "
                        + "descendre au niveau suivant."
                },
                {
                    "%C%AIR ET POINTS",
                    "L'air baisse en creusant. Sous 30 %, une alarme s'affiche ; \u00e0 0 vous perdez une vie.",
                    "Une capsule rend 20 % d'air et donne 100 points, puis 200, 300...",
                    "Chaque bloc cass\u00e9 donne 10 points, un groupe cass\u00e9 seul 30 par bloc.",
                    "Un score ou une profondeur \u00e9lev\u00e9s donnent une vie de plus.",
                    "Casser beaucoup de blocs durs rapporte des bonus de 765 points.",
                    "L'air baisse plus vite dans les niveaux profonds : prenez les capsules en "
                        + "descendant."
                }
            };
        } else {
            // English is the default set for every code except "fr".
            loadingText = "Loading...";
            defaultPrompt = "FIRE: play   *: sound ON";
            alternatePrompt = "FIRE: play   *: sound OFF";
            exitLabel = "Exit";
            pauseLabel = "Pause";
            resumeLabel = "Resume";
            backLabel = "Back";
            helpBackLabel = "Back";
            helpLabel = "Help";
            firstMenuItem = "Rules";
            secondMenuItem = "Controls";
            thirdMenuItem = "Blocks";
            fourthMenuItem = "Air and score";
            lastMainMenuItem = "Quit game";
            fifthOptionItem = "Restart";
            lastOptionItem = "Back to title";
            firstChoice = "Yes";
            secondChoice = "No";
            mainMenuTitle = "Help";
            optionMenuTitle = "Pause";
            firstModeName = "5 level mode";
            secondModeName = "10 level mode";
            thirdModeName = "Endless mode";
            backToTitleQuestion = new String[] {"Back to title?"};
            restartQuestion = new String[] {"Restart the game?"};
            quitQuestion = new String[] {"Quit the game?"};
            scrollLines = new String[][] {
                {
                    "%C%RULES",
                    "Dig down through the coloured blocks. Each level is 100 rows deep; the slab at its "
                        + "bottom leads to the next level.",
                    "The 5 level and 10 level modes end at the goal; the endless mode goes on while you have "
                        + "lives left.",
                    "You have 3 lives. A life is lost when the air runs out or a falling block crushes you; "
                        + "you start again on the spot with full air.",
                    "At the goal, each life left, each capsule taken and a fast finish score a bonus.",
                    "The panel on the right shows your depth, your air, the level and your lives; your "
                        + "score runs along the bottom.",
                    "Your best three games of each mode go into the score table, chosen from the title "
                        + "under the three modes."
                },
                {
                    "%C%CONTROLS",
                    "Left / right (4 / 6): a short press turns, a long press walks.",
                    "Up / down (2 / 8): face up or down.",
                    "FIRE (5 / 0): dig the block you face.",
                    "Walk against a block to climb onto it when the cell above is free.",
                    "Left soft key: pause. *: sound on / off.",
                    "With no block below, you fall.",
                    "On the title, up and down choose the mode or the score table, left and right choose "
                        + "your digger, and FIRE starts.",
                    "The pause menu opens these pages, restarts the game or goes back to the title."
                },
                {
                    "%C%BLOCKS",
                    "Blocks of one colour stick together and break together.",
                    "A group with nothing below shakes, then falls. If it meets blocks of its colour and makes "
                        + "4 blocks or more, it breaks by itself.",
                    "Hard blocks break at the 5th hit and take 20% of your air.",
                    "Plants burst at random.",
                    "A block falling on you crushes you.",
                    "Groups resting on a falling group shake and fall with it, so one dig can bring down a "
                        + "whole stack.",
                    "The grey slab at the bottom of each level is one group: dig it to drop to the next "
                        + "level."
                },
                {
                    "%C%AIR AND SCORE",
                    "Air drops as you dig. Under 30% a warning shows; at 0 you lose a life.",
                    "An air capsule gives back 20% air and scores 100, then 200, 300...",
                    "Each block you break scores 10, a group breaking by itself 30 a block.",
                    "A high score or depth gives an extra life.",
                    "Breaking many hard blocks earns 765 point bonuses.",
                    "Air drops faster on deeper levels, so take the capsules on your way down."
                }
            };
        }
    }

    /** Wraps every help page at spaces so that no line is wider than width. */
    public void fitToWidth(Font font, int width) {
        // Pages are rewritten in place, so a second call can only split lines further; a wider
        // width never joins lines that an earlier call split.
        for (int page = 0; page < scrollLines.length; page++) {
            Vector lines = new Vector();
            for (int line = 0; line < scrollLines[page].length; line++) {
                String text = scrollLines[page][line];
                // The mark is set aside before measuring, so its own width never counts. It is
                // then put back on every piece, so each wrapped part of a heading stays centred.
                String mark = text.startsWith(CENTER_MARK) ? CENTER_MARK : "";
                text = text.substring(mark.length());
                // Two pixels of width are kept free: with a width of 50, a line wider than 48
                // pixels is split, and a piece of up to 48 pixels is kept.
                while (font.stringWidth(text) > width - 2) {
                    int cut = 0;
                    // Walks the spaces left to right and keeps the last one whose prefix still
                    // fits. The search stops at the first space whose prefix is too wide, since
                    // every later prefix is longer, and a space at index 0 ends it at once.
                    for (int space = text.indexOf(' '); space > 0 && font.stringWidth(text.substring(0, space)) <= width - 2;
                            space = text.indexOf(' ', space + 1)) {
                        cut = space;
                    }
                    // No space gives a fitting prefix, as with one long word, so the line is cut
                    // by characters instead, taking the longest prefix that fits.
                    if (cut == 0) {
                        // Starting at 1 takes at least one character even when that character
                        // alone is too wide, so each pass shortens the text and the loop ends.
                        cut = 1;
                        while (cut < text.length() && font.stringWidth(text.substring(0, cut + 1)) <= width - 2) {
                            cut++;
                        }
                    }
                    lines.addElement(mark + text.substring(0, cut));
                    // Trimming drops the space at the cut, so the next piece starts on a word;
                    // that remainder is measured again by the while test.
                    text = text.substring(cut).trim();
                }
                // The final remainder always fits at this point, so a line that needed no split is
                // added as it was, mark included.
                lines.addElement(mark + text);
            }
            // The Vector is copied into a new array of exactly its size, replacing the page so
            // that later readers see only the wrapped lines.
            scrollLines[page] = new String[lines.size()];
            lines.copyInto(scrollLines[page]);
        }
    }
}
