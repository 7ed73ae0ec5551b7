/*
 * Holds a grouping of apps into areas and folders keyed by random UUIDs, with each app mapped to
 * an area and optionally to a folder. A folder's area takes precedence over the app's own entry,
 * and every assign or remove method keeps appAreas in step with it. encode writes version 1, the
 * areas, the folders and then both maps; decode reads them in the same order. decode rejects other
 * versions, trailing bytes and counts outside 0 to 10000, then clears folder areas that name no
 * existing area.
 */
package eu.ya5.home;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class Organization {
    public static final class Group {
        public final String id; public String name, area;
        Group(String id, String name, String area){this.id=id;this.name=name;this.area=area;}
    }
    public final LinkedHashMap<String, Group> areas = new LinkedHashMap<>();
    public final LinkedHashMap<String, Group> folders = new LinkedHashMap<>();
    public final HashMap<String, String> appAreas = new HashMap<>();
    public final HashMap<String, String> appFolders = new HashMap<>();
    public String addArea(String name){String id=UUID.randomUUID().toString();areas.put(id,new Group(id,clean(name),""));return id;}
    /**
     * An area id that does not exist is stored as an empty area, so the folder belongs to no area.
     */
    public String addFolder(String name,String area){String id=UUID.randomUUID().toString();folders.put(id,new Group(id,clean(name),areas.containsKey(area)?area:""));return id;}
    /**
     * Trims the value, rejects null or blank input with IllegalArgumentException and keeps at most
     * 60 characters. decode also passes names through here, so a blank stored name fails with that
     * exception instead of IOException.
     */
    public static String clean(String value){String result=value==null?"":value.trim();if(result.length()==0)throw new IllegalArgumentException("Bitte einen Namen eingeben.");return result.substring(0,Math.min(60,result.length()));}
    /**
     * A known folder decides the area; otherwise the app's direct area is used, or an empty string
     * if there is none.
     */
    public String areaOf(String app){Group folder=folders.get(appFolders.get(app));return folder!=null?folder.area:value(appAreas,app);}
    /**
     * A folder id whose folder has been removed is reported as no folder.
     */
    public String folderOf(String app){String id=value(appFolders,app);return folders.containsKey(id)?id:"";}
    static String value(Map<String,String> values,String key){String value=values.get(key);return value==null?"":value;}
    /**
     * Assigning an area takes the app out of its folder; an unknown area clears the app's area.
     */
    public void assignArea(String app,String area){appFolders.remove(app);if(areas.containsKey(area))appAreas.put(app,area);else appAreas.remove(app);}
    /**
     * For an unknown folder, the effective area, possibly inherited from the old folder, is kept
     * as the direct area before folder membership is dropped.
     */
    public void assignFolder(String app,String folder){Group group=folders.get(folder);if(group!=null){appFolders.put(app,folder);appAreas.put(app,group.area);}else{String area=areaOf(app);appFolders.remove(app);if(area.length()>0)appAreas.put(app,area);else appAreas.remove(app);}}
    /**
     * Apps in the removed folder fall back to its area. Iterating over a copy of the keys allows
     * removal from appFolders inside the loop.
     */
    public void removeFolder(String folder){Group group=folders.get(folder);if(group==null)return;for(String app:new ArrayList<>(appFolders.keySet()))if(folder.equals(appFolders.get(app))){appFolders.remove(app);if(group.area.length()>0)appAreas.put(app,group.area);else appAreas.remove(app);}folders.remove(folder);}
    /**
     * Folders of the removed area stay but lose their area, and any direct assignment to it is
     * dropped.
     */
    public void removeArea(String area){areas.remove(area);for(Group folder:folders.values())if(area.equals(folder.area))folder.area="";for(String app:new ArrayList<>(appAreas.keySet()))if(area.equals(appAreas.get(app)))appAreas.remove(app);}
    public byte[] encode()throws IOException{ByteArrayOutputStream bytes=new ByteArrayOutputStream();DataOutputStream out=new DataOutputStream(bytes);out.writeInt(1);writeGroups(out,areas);writeGroups(out,folders);writeMap(out,appAreas);writeMap(out,appFolders);out.close();return bytes.toByteArray();}
    static void writeGroups(DataOutputStream out,Map<String,Group> groups)throws IOException{out.writeInt(groups.size());for(Group group:groups.values()){out.writeUTF(group.id);out.writeUTF(group.name);out.writeUTF(group.area);}}
    static void writeMap(DataOutputStream out,Map<String,String> values)throws IOException{out.writeInt(values.size());for(Map.Entry<String,String> entry:values.entrySet()){out.writeUTF(entry.getKey());out.writeUTF(entry.getValue());}}
    /**
     * Caps each count so corrupt data cannot drive a huge read loop.
     */
    static int count(DataInputStream input)throws IOException{int count=input.readInt();if(count<0||count>10000)throw new IOException("Ungültige Gruppendaten");return count;}
    static void readGroups(DataInputStream input,Map<String,Group> target)throws IOException{int count=count(input);for(int i=0;i<count;i++){String id=input.readUTF(),name=clean(input.readUTF()),area=input.readUTF();target.put(id,new Group(id,name,area));}}
    static void readMap(DataInputStream input,Map<String,String> target)throws IOException{int count=count(input);for(int i=0;i<count;i++)target.put(input.readUTF(),input.readUTF());}
    /**
     * An empty array decodes to an empty organization without reading a version.
     */
    public static Organization decode(byte[] data)throws IOException{Organization result=new Organization();if(data.length==0)return result;DataInputStream input=new DataInputStream(new ByteArrayInputStream(data));if(input.readInt()!=1)throw new IOException("Unbekannte Gruppenversion");readGroups(input,result.areas);readGroups(input,result.folders);readMap(input,result.appAreas);readMap(input,result.appFolders);if(input.available()!=0)throw new IOException("Zusätzliche Gruppendaten");for(Group folder:result.folders.values())if(!result.areas.containsKey(folder.area))folder.area="";return result;}
}
