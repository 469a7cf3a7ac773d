/*
 * Keeps downloaded film frames, cover images, strip PDFs and audio files in one "archive-frames"
 * folder under a shared byte limit, evicting the least recently modified files first. Each
 * download writes to a ".partial" temp file without holding the lock. Then, under the object lock,
 * it checks that the generation has not changed, trims room for the new bytes and renames the file
 * into place. The temp file is deleted in a finally block whatever happens. Reads reset
 * lastModified, so eviction order follows use. retainAudio pins an audio file against eviction
 * until its returned Runnable runs.
 */
package ru.melredor.shadowlantern;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class FrameCache {
    private final FilmLibrary library;
    private final File root;
    /**
     * Reference counts of pinned audio files; trim skips any file present here, and clear empties
     * it.
     */
    private final Map<File, Integer>playing=new HashMap<>();
    /**
     * Volatile because downloads read it outside the lock; a negative value acts as zero, since
     * every use goes through Math.max(0, limit).
     */
    private volatile long limit=100_000_000L;
    /**
     * Bumped by clear; each download records it before fetching and refuses to store its result if
     * it has changed, so nothing fetched before a clear reappears afterwards.
     */
    private long generation;
    private static FrameCache instance;
    FrameCache(File home,FilmLibrary library){root=new File(home,"archive-frames");this.library=library;}
    /**
     * Process-wide single instance: later calls return the first instance and ignore their
     * arguments.
     */
    static synchronized FrameCache open(File home,FilmLibrary library){if(instance==null)instance=new FrameCache(home,library);return instance;}
    /**
     * Trims with zero incoming bytes so that a lowered limit takes effect on files already stored.
     */
    void setLimit(long value){limit=value;trim(0);}
    synchronized long usedBytes(){long total=0;for(File file:files())total+=file.length();return total;}
    synchronized void clear(){generation++;playing.clear();for(File file:files())file.delete();}
    private File path(ArchiveCatalog.Film film,int frame){return new File(root,Uri.encode(film.id)+"-"+frame+".img");}
    /**
     * Only ".img", ".pdf" and "original-…mp3" files are counted or evicted, so in-flight
     * ".partial" files are never touched; a missing folder yields an empty array.
     */
    private File[] files(){File[]items=root.listFiles(file->file.isFile()&&(file.getName().endsWith(".img")||file.getName().endsWith(".pdf")||file.getName().startsWith("original-")&&file.getName().endsWith(".mp3")));return items==null?new File[0]:items;}
    /**
     * Deletes oldest-first until the stored bytes plus incoming fit. With limit 100, 90 used and
     * 30 incoming, it deletes until at most 70 remain. Pinned files are skipped, and a failed
     * delete does not lower the total, so false means the room could not be made.
     */
    private synchronized boolean trim(long incoming){long total=usedBytes(),current=Math.max(0,limit);File[]items=files();Arrays.sort(items,Comparator.comparingLong(File::lastModified));for(File item:items){if(total+incoming<=current)break;if(playing.containsKey(item))continue;long size=item.length();if(item.delete())total-=size;}return total+incoming<=current;}
    synchronized long epoch(){return generation;}
    /**
     * The name is "original-" plus the 64 lowercase hex digits of the URL's SHA-256, so the same
     * URL always maps to the same file.
     */
    private File audioPath(URL url){try{byte[]hash=MessageDigest.getInstance("SHA-256").digest(url.toString().getBytes(StandardCharsets.UTF_8));StringBuilder name=new StringBuilder("original-");for(byte value:hash)name.append(String.format(Locale.ROOT,"%02x",value&255));return new File(root,name+".mp3");}catch(NoSuchAlgorithmException failed){throw new IllegalStateException(failed);}}
    /**
     * A zero-length file counts as absent; a hit is touched so that trim treats it as recently
     * used.
     */
    synchronized File audio(URL url){File file=audioPath(url);if(!file.isFile()||file.length()==0)return null;file.setLastModified(System.currentTimeMillis());return file;}
    /**
     * Returns a no-op when nothing is cached. The release checks the captured generation, so a
     * release arriving after clear cannot decrement counts taken afterwards; the entry is removed
     * when its count would reach zero.
     */
    synchronized Runnable retainAudio(URL url){File file=audio(url);if(file==null)return()->{};long owner=generation;playing.put(file,playing.getOrDefault(file,0)+1);return()->{synchronized(FrameCache.this){if(owner==generation){int count=playing.getOrDefault(file,0);if(count<=1)playing.remove(file);else playing.put(file,count-1);}}};}
    synchronized void removeAudio(URL url){audioPath(url).delete();}
    /**
     * The limit is passed as the size cap for the transfer. Cancellation and a changed generation
     * both surface as InterruptedIOException. The lookup repeated under the lock returns a copy
     * stored meanwhile by a concurrent download of the same URL, and the partial is then
     * discarded.
     */
    File downloadAudio(URL url,String cookies,ArchiveFilmSound.Transfer transfer)throws IOException{File cached=audio(url);if(cached!=null)return cached;if(!root.isDirectory()&&!root.mkdirs()&&!root.isDirectory())throw new IOException("Не удалось открыть временный кэш.");long owner=epoch();File partial=File.createTempFile("original-",".partial",root);try{try(OutputStream output=new FileOutputStream(partial)){ArchiveFilmSound.download(url,cookies,output,Math.max(0,limit),transfer);}if(transfer!=null&&transfer.cancelled())throw new InterruptedIOException();synchronized(this){if(owner!=generation)throw new InterruptedIOException();cached=audio(url);if(cached!=null)return cached;if(!trim(partial.length()))throw new UiMessages.Problem("Озвучка не помещается во временный кэш. Увеличьте его размер в настройках.");File target=audioPath(url);if(!partial.renameTo(target))throw new IOException("Не удалось сохранить запись кадра.");return target;}}finally{partial.delete();}}
    boolean contains(ArchiveCatalog.Film film,int frame){return path(film,frame).isFile();}
    Bitmap load(ArchiveCatalog.Film film,int frame)throws IOException{
        File file;
        try{file=download(film,frame);}catch(IOException failure){
            // With a small cache limit the frame is loaded directly, bypassing the cache
            if(limit>12*1024*1024L)throw failure;
            return ArchiveCatalog.frame(film,frame);
        }
        // An undecodable cached file is deleted so the next load downloads it again instead of
        // failing forever.
        Bitmap bitmap=FilmLibrary.decode(file,2560);if(bitmap==null){file.delete();throw new IOException("Не удалось открыть кадр.");}file.setLastModified(System.currentTimeMillis());return bitmap;
    }
    File download(ArchiveCatalog.Film film,int frame)throws IOException{
        // Follows the same partial-then-rename pattern as downloadAudio, but reports a changed
        // generation as a plain IOException.
        File file=path(film,frame);if(file.isFile()){file.setLastModified(System.currentTimeMillis());return file;}if(!root.isDirectory()&&!root.mkdirs()&&!root.isDirectory())throw new IOException("Не удалось создать кэш кадров.");long owner;synchronized(this){owner=generation;}File partial=File.createTempFile("frame-",".partial",root);try{long size=Math.max(0,limit);try(FileOutputStream output=new FileOutputStream(partial)){ArchiveCatalog.downloadFrame(film,frame,output,size);}synchronized(this){if(owner!=generation)throw new IOException("Кэш очищен.");if(!trim(partial.length()))throw new IOException("Кадр больше временного кэша. Увеличьте его размер в настройках.");if(!partial.renameTo(file))throw new IOException("Не удалось сохранить кадр.");}}finally{partial.delete();}return file;
    }
    /**
     * The covers folder from StorageTargets is tried first; only the copy in the cache folder gets
     * its timestamp refreshed.
     */
    Bitmap thumbnail(String key){File external=externalThumbnail(key);Bitmap bitmap=external==null?null:FilmLibrary.decode(external,400);if(bitmap!=null)return bitmap;File file=thumbnailPath(key);bitmap=FilmLibrary.decode(file,400);if(bitmap!=null)file.setLastModified(System.currentTimeMillis());return bitmap;}
    /**
     * Only "edition-" keys have such a copy, named by the key text before its first colon.
     */
    private File externalThumbnail(String key){File folder=StorageTargets.folder("covers",false);return folder==null||!key.startsWith("edition-")?null:StorageTargets.child(folder,key.split(":",2)[0]+".jpg");}
    private File thumbnailPath(String key){return new File(root,"cover-"+Uri.encode(key)+".img");}
    File rendererThumbnail(String key){return thumbnailPath(key);}
    /**
     * Keeps an existing cover untouched and fails if trimming cannot make room for the new JPEG,
     * which is written at quality 82.
     */
    synchronized void rendererThumbnail(String key,Bitmap bitmap)throws IOException{if(!root.isDirectory())root.mkdirs();File target=thumbnailPath(key);if(target.isFile())return;File partial=File.createTempFile("cover-",".partial",root);try{try(OutputStream output=new FileOutputStream(partial)){if(!bitmap.compress(Bitmap.CompressFormat.JPEG,82,output))throw new IOException("Не удалось сохранить обложку.");}if(!trim(partial.length())||!partial.renameTo(target))throw new IOException("Недостаточно временного кэша для обложки.");}finally{partial.delete();}}
    /**
     * Errors writing to the covers folder are swallowed, and the cover then goes to the cache
     * folder. If trim cannot make room, the cover is silently not stored; otherwise it replaces
     * any earlier cached copy.
     */
    synchronized void thumbnail(String key,Bitmap bitmap)throws IOException{File folder=key.startsWith("edition-")?StorageTargets.folder("covers",true):null;if(folder!=null){File target=StorageTargets.child(folder,key.split(":",2)[0]+".jpg");try(OutputStream output=StorageTargets.output(target)){if(bitmap.compress(Bitmap.CompressFormat.JPEG,82,output))return;}catch(IOException|RuntimeException ignored){}}if(!root.isDirectory())root.mkdirs();File partial=File.createTempFile("cover-",".partial",root);try{try(FileOutputStream output=new FileOutputStream(partial)){if(!bitmap.compress(Bitmap.CompressFormat.JPEG,82,output))throw new IOException("Не удалось сохранить обложку.");}if(trim(partial.length())){File target=thumbnailPath(key);if(target.exists())target.delete();partial.renameTo(target);}}finally{partial.delete();}}
    /**
     * Byte counts are checked as each buffer arrives, so an oversized strip fails as soon as it
     * passes the limit rather than after the full download; connect and read time out after 8 and
     * 15 seconds.
     */
    File downloadPdf(String url)throws IOException{File file=new File(root,"neb-"+Uri.encode(url)+".pdf");if(file.isFile()){file.setLastModified(System.currentTimeMillis());return file;}if(!root.isDirectory()&&!root.mkdirs()&&!root.isDirectory())throw new IOException("Не удалось открыть кэш.");long owner;synchronized(this){owner=generation;}HttpURLConnection connection=NetworkAccess.open("https://nebdeti.ru/viewer/item.php?id="+url);connection.setConnectTimeout(8000);connection.setReadTimeout(15000);connection.setRequestProperty("Referer","https://view.nebdeti.ru/");File partial=File.createTempFile("neb-",".partial",root);try{if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK)throw new IOException("Архив не отдал файл диафильма.");long max=Math.max(0,limit),total=0;byte[]buffer=new byte[32*1024];try(InputStream input=connection.getInputStream();FileOutputStream output=new FileOutputStream(partial)){for(int read;(read=input.read(buffer))!=-1;){total+=read;if(total>max)throw new IOException("Лента не помещается в кэш. Увеличьте лимит или освободите место.");output.write(buffer,0,read);}}synchronized(this){if(owner!=generation)throw new IOException("Кэш очищен.");if(!trim(partial.length())||!partial.renameTo(file))throw new IOException("Не удалось сохранить ленту в кэш.");}return file;}finally{connection.disconnect();partial.delete();}}

}
