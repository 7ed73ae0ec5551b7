/*
 * Parses a point-forecast XML document into step times and per-element value arrays, then builds
 * German weather text from them. parse creates the instance; times holds epoch milliseconds for
 * each step, and values maps an element name to whitespace-split tokens in step order, so
 * value(k,i) reads the token that belongs to times index i. next finds the first step at or after
 * a moment, and summary joins temp and condition for that step with later look-ahead steps.
 */
package eu.ya5.home;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Only parse fills times and values; issued keeps the IssueTime text, or stays empty when that
 * element is absent.
 */
final class DwdForecast { final ArrayList<Long> times = new ArrayList<>(); final HashMap<String,String[]> values = new HashMap<>(); String issued = "";
    /**
     * Bytes containing DOCTYPE or ENTITY markers are rejected before the DOM builder sees them.
     * Tags are looked up with the "*" namespace wildcard, so the prefix does not matter. Each
     * TimeStep must match the millisecond UTC pattern exactly, or parse throws.
     */
    static DwdForecast parse(byte[] data) throws Exception { String head = new String(data, "UTF-8"); if (head.contains("<!DOCTYPE") || head.contains("<!ENTITY")) throw new IOException("Unexpected XML declaration"); DocumentBuilderFactory f = DocumentBuilderFactory.newInstance(); f.setNamespaceAware(true); Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(data)); DwdForecast r = new DwdForecast(); NodeList steps = doc.getElementsByTagNameNS("*","TimeStep"); SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); sdf.setTimeZone(TimeZone.getTimeZone("UTC")); for (int i=0;i<steps.getLength();i++) r.times.add(sdf.parse(steps.item(i).getTextContent().trim()).getTime()); NodeList issue = doc.getElementsByTagNameNS("*","IssueTime"); if (issue.getLength() > 0) r.issued = issue.item(0).getTextContent().trim(); NodeList fc = doc.getElementsByTagNameNS("*","Forecast");
        // The element name comes from the namespaced attribute, falling back to any attribute
        // whose local name is elementName. Only the first value child is kept, and a repeated name
        // replaces the earlier series. Without time steps or a TTT series the data is refused.
        for (int i=0;i<fc.getLength();i++) { Element e = (Element)fc.item(i); String name = e.getAttributeNS("https://opendata.dwd.de/weather/lib/pointforecast_dwd_extension_V1_0.xsd", "elementName"); if (name.isEmpty()) for (int a=0;a<e.getAttributes().getLength();a++) { Node att = e.getAttributes().item(a); if ("elementName".equals(att.getLocalName())) name = att.getNodeValue(); } NodeList v = e.getElementsByTagNameNS("*","value"); if (v.getLength() > 0) r.values.put(name, v.item(0).getTextContent().trim().split("\\s+")); } if (r.times.isEmpty() || !r.values.containsKey("TTT")) throw new IOException("No forecast"); return r; }
    /**
     * An unknown key, an out-of-range index, a "-" placeholder or an unparsable token all yield
     * NaN, so callers test with isNaN.
     */
    double value(String k,int i){ try { String[] a=values.get(k); if(a==null||i<0||i>=a.length||a[i].equals("-"))return Double.NaN; return Double.parseDouble(a[i]); } catch(Exception e){ return Double.NaN; } }
    /**
     * Returns the first index whose time is not before pos, assuming document order is ascending;
     * -1 means every step is already past.
     */
    int next(long pos){ for(int i=0;i<times.size();i++) if(times.get(i)>=pos)return i; return -1; }
    /**
     * TTT is in kelvin: 283.4 gives round(10.25) = 10 °C; a missing value shows a dash.
     */
    String temp(int i){ double k=value("TTT",i); return Double.isNaN(k)?"–":Math.round(k-273.15)+" °C"; }
    /**
     * ww ranges are tested first, with 95 and above winning over the rest; otherwise cloud cover N
     * decides, e.g. 45 gives "Wolkig". With neither value, the generic label is returned.
     */
    String condition(int i){ double w=value("ww",i); if(!Double.isNaN(w)){int c=(int)w; if(c>=95)return "Gewitter"; if((c>=70&&c<=79)||(c>=85&&c<=86))return "Schnee"; if((c>=50&&c<=69)||(c>=80&&c<=84))return "Regen"; if(c>=40&&c<=49)return "Nebel";} double n=value("N",i); if(Double.isNaN(n))return "Vorhersage"; return n<20?"Sonnig":n<60?"Wolkig":"Bewölkt"; }
    /**
     * The short form stays on one line and breaks after the +6 h look-ahead. The long form adds
     * the weekday, wind (FF times 3.6, so 5 becomes 18 km/h) and lines for +6, +24 and +48 h, each
     * skipped when no step remains.
     */
    String summary(long pos, boolean shortForm){ int i=next(pos); if(i<0)return "Vorhersage abgelaufen · bitte aktualisieren"; SimpleDateFormat f=new SimpleDateFormat(shortForm?"HH:mm":"EEE HH:mm",Locale.GERMANY); String s=temp(i)+" · "+condition(i)+" ("+f.format(new Date(times.get(i)))+")"; double ff=value("FF",i); if(!shortForm&&!Double.isNaN(ff)) s+="\nWind "+Math.round(ff*3.6)+" km/h"; long[] h={6,24,48}; for(long off:h){int j=next(pos+off*3600000L); if(j>=0)s+=(shortForm?" · ":"\n")+f.format(new Date(times.get(j)))+" "+temp(j); if(shortForm)break;} return s; }
}
