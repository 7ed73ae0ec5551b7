/*
 * Maps apps to tile entries: four package names go straight to fixed slugs, and any other app is
 * matched by comparing a normalised form of its title with each entry's aliases in array order,
 * the first match winning.
 */
package eu.ya5.home;

import java.text.Normalizer;
import java.util.Locale;

public final class TileCatalog {
 // Jede Kachel: Slug für das Bild, Anzeigename und Namen, unter denen die App erkannt wird.
    public static volatile Entry[] ENTRIES=new Entry[]{new Entry("ya5-os","YA5 OS","YA5 OS"),new Entry("ya5-iptv","YA5 IPTV","YA5 IPTV"),new Entry("ya5-web","YA5 WEB","YA5 WEB","YA5 Browser"),new Entry("wissenswelten","Wissenswelten","Wissenswelten","Wissenswelt"),new Entry("sketch","SKETCH!","SKETCH!","SKETCH! YA5 Games"),new Entry("navora","Tides of Navora","Tides of Navora","Navora"),new Entry("code-noir","Code Noir","Code Noir"),new Entry("shift","SHIFT","SHIFT"),new Entry("evergrow","Evergrow","Evergrow","Wurzelreich"),new Entry("mitrova","Mitrova","Mitrova"),new Entry("alibi","ALIBI","ALIBI","Nachtglas","ALIBI – Einer von euch lügt"),new Entry("zappo","ZAPPO","ZAPPO","Knister"),new Entry("sabotage","SABOTAGE!","SABOTAGE!","SABOTAGE! – Hochzeitschaos"),new Entry("tresorknacker","Tresorknacker 2","Tresorknacker 2"),new Entry("romme","RomméScore","RomméScore","Rommé","RommeScore"),new Entry("phase-10","Phase 10","Phase 10"),new Entry("logik-lounge","Logik Lounge","Logik Lounge","Logiklounge","Logikrätsel"),new Entry("panikpaket","PANIKPAKET","PANIKPAKET","Paketspiel"),new Entry("pinselpost","Pinselpost","Pinselpost","Kritzelpost"),new Entry("tresorknacker-extreme","Tresorknacker Extreme","Tresorknacker Extreme","Tresorknacker 3"),new Entry("tresorknacker-klassisch","Tresorknacker klassisch","Tresorknacker","Tresorknacker klassisch"),new Entry("pairo","PAIRO","PAIRO","PAIRO TV","Perro","Pero","Pelo"),new Entry("ya5-home","YA5 HOME","YA5 HOME","YA5 TV","YA5")};
    /**
     * Only aliases take part in title matching, so the display name matches only when it is
     * repeated among them.
     */
    public static final class Entry{public final String slug,name;final String[]aliases;Entry(String slug,String name,String...aliases){this.slug=slug;this.name=name;this.aliases=aliases;}}
    static Entry slug(String s){for(Entry e:ENTRIES)if(e.slug.equals(s))return e;return null;}
    /**
     * Decomposes accented letters, drops the combining marks, lowercases, and strips everything
     * but a-z and 0-9, so "Rommé Score" and "RommeScore" both become "rommescore"; null becomes
     * the empty key.
     */
    static String key(String s){return Normalizer.normalize(s==null?"":s,Normalizer.Form.NFD).replaceAll("\\p{M}+","").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]","");}
    /**
     * A null or empty title gives the empty key, which matches no alias because every alias keeps
     * at least one letter or digit; with no match, null is returned.
     */
    public static Entry find(String pkg,String title){if("eu.ya5.tv".equals(pkg))return slug("ya5-iptv");if("eu.ya5.browser".equals(pkg))return slug("ya5-web");if("eu.ya5.home".equals(pkg))return slug("ya5-os");if("de.ya5.tv".equals(pkg))return slug("ya5-home");String k=key(title);for(Entry e:ENTRIES)for(String alias:e.aliases)if(k.equals(key(alias)))return e;return null;}
}
