/*
 * Makes sure the native media libraries for this device's CPU architecture sit unpacked in the
 * app's data directory, then reports the outcome to registered callbacks. initialize first checks
 * the library directory for the required files and matching version and revision markers. If they
 * are missing or stale, it unpacks an archive bundled as a raw resource, or else downloads a
 * per-architecture archive, checks its RSA signature and unpacks that. All of these paths share
 * the static lastLibStatus, the library path and the fetchingLibs flag. Each run ends in
 * doneFetchingLibs, which notifies the delegates and lets a later initialize start again.
 */
package com.obteto.mobilesdk;

import android.content.Context;
import android.os.Build;

import com.cpudetect.android.CPU;
import com.droid7z.Droid7z;
import com.obteto.mobilesdk.aws.AWSS3;
import com.obteto.mobilesdk.util.LibLoader;
import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A process-wide singleton obtained through getInstance. At most one library fetch runs at a time,
 * and its result is kept in a static field that every instance sees.
 */
public class Volar
{
   public interface VolarDelegate
   {
      /**
       * Receives the final status of a fetch. It is only called for delegates that have not yet
       * been garbage-collected when the fetch ends.
       */
      void onInitialized(LibStatus status);
   }
   
   public enum LibStatus
   {
      UNINITIALIZED,
      FAILED_TO_INITIALIZE,
      FAILED_TO_VERIFY,
      INITIALIZED
   }

   /**
    * The CPU detection library has to be loaded before CPU.getArchString can be called. The
    * architecture string chosen here picks the archive folder and the download key, and an
    * armeabi-v8 result is served the armeabi-v7a-neon build.
    */
   static
   {
      System.loadLibrary("cpu-detect");
      volarType = CPU.getArchString();
      if (Volar.volarType.equalsIgnoreCase("armeabi-v8"))
      {
         volarType = "armeabi-v7a-neon";
      }
      lastLibStatus = LibStatus.UNINITIALIZED;
      instance = null;
   }

   private static final String VERSION_STRING = "v0.2.03";
   private static final int VERSION_CODE = 74;
   /**
    * The native libraries that must be present. getRequiredLibs puts the architecture folder in
    * front of each name when it builds archive entry paths.
    */
   private static final String[] VOLAR_LIBS =
   { "libffmpeg.so", "libvvplayer.so", LibLoader.OMX_LIB };
   private static final String VERSION_2 = ".version";
   private static final String REVISION = ".revision";

   private static String volarType;
   private static String volarLibraryPath;

   /**
    * True while a check, extraction or download is running. It is read and set inside initialize
    * and cleared in doneFetchingLibs, and both methods are synchronized.
    */
   private boolean fetchingLibs = false;

   private List<WeakReference<VolarDelegate>> delegates = new ArrayList<WeakReference<VolarDelegate>>();
   private ExecutorService executor;
   /**
    * The revision most recently reported by the remote revision file, or 0 if it has not been
    * fetched or could not be parsed. Once it is positive, fetchLibs uses it without fetching
    * again.
    */
   private int currRevision = 0;
   private static LibStatus lastLibStatus;
   private static Volar instance;

   protected Volar()
   {
      executor = Executors.newCachedThreadPool();
   }

   /**
    * Creates the instance on the first call and returns the same one after that.
    */
   public static Volar getInstance()
   {
      if (instance == null)
      {
         instance = new Volar();
      }
      return instance;
   }

   public void initialize(final Context ctx, VolarDelegate delegate)
   {
      initialize(ctx, delegate, false);
   }

   /**
    * A delegate is recorded even when a fetch is already running, so that callers who arrive late
    * are still told the result of that fetch.
    */
   public synchronized void initialize(final Context ctx, VolarDelegate delegate, final boolean forceUpdate)
   {
      if (delegate != null)
         delegates.add(new WeakReference<VolarDelegate>(delegate));

      final WeakReference<Context> ctxRef = new WeakReference<Context>(ctx);

      // Only the first caller starts work. The others just wait for doneFetchingLibs.
      if (fetchingLibs)
         return;

      fetchingLibs = true;

      volarLibraryPath = VVUtils.getDataDir(ctx) + "libs/";

      // Resetting the status is required, because otherwise the INITIALIZED check in extractLibs
      // would end the run without reinstalling anything.
      if (forceUpdate)
      {
         lastLibStatus = LibStatus.UNINITIALIZED;
         extractLibs(ctxRef);
         return;
      }

      getLibStatus(ctxRef, new Runnable()
      {
         @Override
         public void run()
         {
            if (lastLibStatus == LibStatus.UNINITIALIZED)
            {
               extractLibs(ctxRef);
               return;
            }

            doneFetchingLibs();
         }
      });
   }

   /**
    * Decides whether the installed files can be used. All required names must be present, the
    * .version file must equal VERSION_CODE, and the .revision file must match the remote revision.
    * Finally, none of the libraries may be marked by LibLoader as having failed to load. Every
    * branch ends by running onComplete, and the success branch does so from the revision callback.
    */
   protected void getLibStatus(final WeakReference<Context> ctxRef, final Runnable onComplete)
   {
      File dir = new File(volarLibraryPath);

      if (dir.exists() && dir.isDirectory())
      {

         String[] files = dir.list();

         if (files != null)
         {
            // Arrays.binarySearch gives correct results only on a sorted array.
            Arrays.sort(files);

            for (String lib : getRequiredLibs(false))
            {
               if (Arrays.binarySearch(files, lib) < 0)
               {
                  Log.e("Native library '%s' not found!", lib);
                  lastLibStatus = LibStatus.UNINITIALIZED;
                  onComplete.run();
                  return;
               }
            }

            if (checkVersionFile(volarLibraryPath + VERSION_2, VERSION_CODE))
            {
               fetchRevision(new RevisionDelegate()
               {

                  @Override
                  public void onRevisionLoadComplete()
                  {
                     // A revision of 0 means the remote revision file could not be read. The state
                     // is then reported as a failure rather than triggering a reinstall.
                     if (currRevision > 0)
                     {
                        if (checkVersionFile(volarLibraryPath + REVISION, currRevision))
                        {
                           if (LibLoader.libLoadFailed(ctxRef.get(), "libffmpeg.so") || LibLoader.libLoadFailed(ctxRef.get(), "libvvplayer.so")
                              || LibLoader.libLoadFailed(ctxRef.get(), LibLoader.OMX_LIB))
                              lastLibStatus = LibStatus.UNINITIALIZED;
                           else
                              lastLibStatus = LibStatus.INITIALIZED;
                        }
                        else
                           lastLibStatus = LibStatus.UNINITIALIZED;
                     }
                     else
                        lastLibStatus = LibStatus.FAILED_TO_INITIALIZE;

                     onComplete.run();
                  }

               });

               return;
            }
         }
      }

      lastLibStatus = LibStatus.UNINITIALIZED;
      onComplete.run();
   }

   /**
    * Returns true only when the first line of the file parses to the expected number. On a match
    * it also sets lastLibStatus to INITIALIZED as a side effect. A missing file or non-numeric
    * content is logged and gives false.
    */
   private boolean checkVersionFile(String filepath, int version)
   {
      File versionFile = new File(filepath);
      BufferedReader buffer = null;
      try
      {
         buffer = new BufferedReader(new FileReader(versionFile));
         int libVersion = Integer.valueOf(buffer.readLine());
         if (libVersion == version)
         {
            lastLibStatus = LibStatus.INITIALIZED;
            return true;
         }
      }
      catch (IOException e)
      {
         Log.e("checkVersionFile", e);
      }
      catch (NumberFormatException e)
      {
         Log.e("checkVersionFile", e);
      }
      finally
      {
         try
         {
            buffer.close();
         }
         catch (Throwable e1)
         {
         }
      }
      return false;
   }

   public LibStatus getLastLibStatus()
   {
      return lastLibStatus;
   }

   public static String getVersionString()
   {
      return VERSION_STRING;
   }

   public static int getVersionCode()
   {
      return VERSION_CODE;
   }

   /**
    * @return
    *         The path in the file system to where the libraries are stored
    */
   public static final String getLibraryPath(Context ctx)
   {
      // Computed lazily, so callers can ask for the path before initialize has run.
      if (volarLibraryPath == null)
         volarLibraryPath = VVUtils.getDataDir(ctx) + "libs/";
      return volarLibraryPath;
   }

   /**
    * With fullpath false it returns bare file names as they sit in the library directory. With
    * fullpath true it returns entry paths inside the archive, such as
    * armeabi-v7a-neon/libffmpeg.so and test-assets/h264-360.frame. The .version and .revision
    * names have no prefix in either form.
    */
   private static final List<String> getRequiredLibs(boolean fullpath)
   {
      List<String> libs = new ArrayList<String>();
      // Lib Files
      for (String lib : VOLAR_LIBS)
      {
         libs.add(fullpath ? volarType + "/" + lib : lib);
      }
      // Testing Files
      String testDir = (fullpath ? "test-assets/" : "");
      libs.add(testDir + "h264-234.frame");
      libs.add(testDir + "h264-360.frame");
      libs.add(testDir + "h264-540.frame");
      libs.add(testDir + "h264-720.frame");
      // Version Files
      libs.add(VERSION_2);
      libs.add(REVISION);
      return libs;
   }

   /**
    * Does its work on the executor. A bundled raw/volar resource takes priority and is installed
    * as revision 1. Without one, the libraries are downloaded.
    */
   private void extractLibs(final WeakReference<Context> ctxRef)
   {
      safeExecute(new Runnable()
      {
         @Override
         public void run()
         {
            // Another path may have set INITIALIZED already, for example the side effect in
            // checkVersionFile. In that case there is nothing left to do.
            if (lastLibStatus == LibStatus.INITIALIZED)
            {
               doneFetchingLibs();
               return;
            }

            Context ctx = ctxRef.get();

            // Without a live Context, no resources can be read, so the run ends with the current
            // status.
            if (ctx == null)
            {
               doneFetchingLibs();
               return;
            }

            // getIdentifier returns 0 when the app does not contain the resource.
            int resID = ctx.getResources().getIdentifier("raw/volar", "raw", ctx.getPackageName());

            if (resID == 0)
               fetchLibs(ctx);
            else
            {
               long begin = System.currentTimeMillis();
               String archivePath = copyCompressedLib(ctx, resID, "volar.lib");
               Log.d("copyCompressedLib time: " + ((System.currentTimeMillis() - begin) / 1000.0));
               uncompressAndWriteVersionFiles(archivePath, 1);
               doneFetchingLibs();
            }
         }
      });
   }

   /**
    * Clears out the old files, then unpacks the required entries of the archive into the library
    * directory. Droid7z returning 0 counts as success. It then rewrites .version with VERSION_CODE
    * and .revision with the given revision, which is what getLibStatus compares on the next start.
    * Any failure leaves FAILED_TO_INITIALIZE.
    */
   private void uncompressAndWriteVersionFiles(String archivePath, final int revision)
   {
      List<String> list = getRequiredLibs(true);
      String[] files = new String[list.size()];
      for (int i = 0; i < list.size(); i++)
         files[i] = list.get(i);
      deleteExistingLibs();
      int init = Droid7z.uncompress(volarLibraryPath, archivePath, files);
      if (init == 0)
      {
         // Successfully Uncompressed!

         // Delete Archive
         new File(archivePath).delete();

         // The marker files are recreated from scratch, so any value the archive contained under
         // these names is replaced.
         File versionFile = new File(volarLibraryPath + VERSION_2);
         if (versionFile.exists())
            versionFile.delete();

         File revisionFile = new File(volarLibraryPath + REVISION);
         if (revisionFile.exists())
            revisionFile.delete();

         FileWriter fw = null;
         try
         {
            versionFile.createNewFile();
            fw = new FileWriter(versionFile);
            fw.write(String.valueOf(VERSION_CODE));
            try
            {
               fw.close();
            }
            catch (Throwable e)
            {
            }
            revisionFile.createNewFile();
            fw = new FileWriter(revisionFile);
            fw.write(String.valueOf(revision));
            lastLibStatus = LibStatus.INITIALIZED;
         }
         catch (IOException e)
         {
            Log.e("Error creating lock file", e);
            lastLibStatus = LibStatus.FAILED_TO_INITIALIZE;
         }
         finally
         {
            // Close Stream
            try
            {
               fw.close();
            }
            catch (Throwable e)
            {
            } // Nothing to do
         }
      }
      else
         lastLibStatus = LibStatus.FAILED_TO_INITIALIZE;
   }

   /**
    * Runs in two stages. If no revision is known yet, it fetches one and calls itself again.
    * Otherwise it downloads a key such as v0.2.03/5/armeabi-v7a-neon-19.lib, for revision 5 on SDK
    * 19. That outer archive holds volar.lib and volar.sig, and the inner archive is installed only
    * if the signature checks out against the bundled public key.
    */
   private void fetchLibs(final Context ctx)
   {
      if (currRevision == 0)
      {
         fetchRevision(new RevisionDelegate()
         {

            @Override
            public void onRevisionLoadComplete()
            {
               if (currRevision > 0)
                  fetchLibs(ctx);
               else
               {
                  lastLibStatus = LibStatus.FAILED_TO_INITIALIZE;
                  doneFetchingLibs();
               }
            }
         });
         return;
      }

      // The verification key comes from the app's own resources, not from the download.
      final byte[] publicKey = rawFileToBytes(ctx, R.raw.pub);

      AWSS3 s3 = getS3();

      String fileKey = String.format("%s/%d/%s-%d.lib", VERSION_STRING, currRevision, Volar.volarType, Build.VERSION.SDK_INT);

      s3.getFile(fileKey, new AWSS3.AWSS3ResponseHandler()
      {
         @Override
         public void handleResponse(AWSS3.AWSS3Response response)
         {
            if (response.success)
            {
               try
               {
                  byte[] fileContents = response.body;
                  // saveLib first empties the library directory, so files from an earlier install
                  // are gone before the download is unpacked.
                  saveLib(ctx, Volar.volarType + ".lib", fileContents);
                  String[] files =
                  { "volar.sig", "volar.lib" };
                  int inited = Droid7z.uncompress(Volar.volarLibraryPath, Volar.volarLibraryPath + Volar.volarType + ".lib", files);

                  if (inited == 0)
                  {
                     byte[] signature = readBinaryFile(Volar.volarLibraryPath + "volar.sig");
                     fileContents = readBinaryFile(Volar.volarLibraryPath + "volar.lib");
                     if (verifyFile(fileContents, signature, publicKey))
                     {
                        Log.e("Remote binary signature verified");
                        new File(Volar.volarLibraryPath + "volar.sig").delete();
                        // The verified volar.lib is itself the archive of libraries, and it is
                        // installed under the remote revision number.
                        uncompressAndWriteVersionFiles(Volar.volarLibraryPath + "volar.lib", currRevision);
                     }
                     else
                     {
                        Log.e("Remote binary signature did not pass verification");
                        new File(Volar.volarLibraryPath + "volar.lib").delete();
                        new File(Volar.volarLibraryPath + "volar.sig").delete();
                        lastLibStatus = LibStatus.FAILED_TO_VERIFY;
                     }
                  }
               }
               catch (Exception e)
               {
                  lastLibStatus = LibStatus.FAILED_TO_INITIALIZE;
                  e.printStackTrace();
               }
            }
            else
               lastLibStatus = LibStatus.FAILED_TO_INITIALIZE;

            // This is reached after success, failure or an exception, so waiting delegates are
            // always told the result once the S3 response arrives.
            doneFetchingLibs();
         }
      });
   }
   
   private interface RevisionDelegate {
      public void onRevisionLoadComplete();
   }
   
   /**
    * Reads the text object v0.2.03/revision and parses its trimmed body as an integer. A failed
    * request or an unparsable body leaves 0. The result is stored in currRevision before the
    * delegate runs, because the delegate reads that field.
    */
   private void fetchRevision(final RevisionDelegate delegate) 
   {
      AWSS3 s3 = getS3();
      String fileKey = String.format("%s/revision", VERSION_STRING);
      s3.getFile(fileKey, new AWSS3.AWSS3ResponseHandler()
      {
         @Override
         public void handleResponse(AWSS3.AWSS3Response response)
         {
            int revision = 0;
            if (response.success)
            {
               try
               {
                  revision = Integer.parseInt(new String(response.body).trim());
                  Log.i("currRevision: %d", revision);
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }
            }
            
            currRevision = revision;
            delegate.onRevisionLoadComplete();
         }
         
      });
   }
   
   /**
    * Builds the S3 client. Its first two arguments are decoded by hexStringToAscii from pieces
    * joined in the order one, three, two, and the third argument is a fixed name.
    */
   private AWSS3 getS3()
   {
      String k_one = "0041004b00490041004a00340036";
      String k_two = "0047004900560056004f0041";
      String k_three = "00320049005200460051005a0032";
      String s_one = "00490063004b007300530073005100310073006b0059004b0031006f";
      String s_two = "00720078007800500064002b00370042002b006500460073";
      String s_three = "004d0050006800650078007500420053007500310073003800610052";
      return new AWSS3(hexStringToAscii(k_one + k_three + k_two), hexStringToAscii(s_one + s_three + s_two), "volar-android-player");
   }

   /**
    * Checks an RSA signature over SHA-1, using a public key in X.509 SubjectPublicKeyInfo
    * encoding. A malformed key, an unknown algorithm or any other exception counts as a failed
    * check.
    */
   private boolean verifyFile(byte[] fileContents, byte[] signature, byte[] publicKey)
   {
      try
      {
         X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey);
         KeyFactory keyFactory = KeyFactory.getInstance("RSA");
         PublicKey key = keyFactory.generatePublic(keySpec);
         Signature sig = Signature.getInstance("SHA1WithRSA");
         sig.initVerify(key);
         sig.update(fileContents);
         if (sig.verify(signature))
            return true;
         else
            return false;
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return false;
   }

   private byte[] readBinaryFile(String filepath)
   {
      File file = new File(filepath);
      InputStream input = null;

      // The buffer is sized from the file length beforehand, and the loop keeps reading until it
      // is full, because a single read may return fewer bytes.
      byte[] result = new byte[(int) file.length()];

      try
      {
         int totalBytesRead = 0;
         input = new BufferedInputStream(new FileInputStream(file));

         while (totalBytesRead < result.length)
         {
            int bytesRemaining = result.length - totalBytesRead;
            // input.read() returns -1, 0, or more !
            int bytesRead = input.read(result, totalBytesRead, bytesRemaining);
            if (bytesRead > 0)
            {
               totalBytesRead = totalBytesRead + bytesRead;
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         try
         {
            input.close();
         }
         catch (Exception e)
         {
         }
      }

      return result;
   }

   /**
    * Reads a raw resource into an array sized by available(). It returns null if opening or
    * reading throws.
    */
   private byte[] rawFileToBytes(Context ctx, int resID)
   {
      byte[] fileBytes = null;
      InputStream is = null;
      try
      {
         is = ctx.getResources().openRawResource(resID);
         fileBytes = new byte[is.available()];
         is.read(fileBytes);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return null;
      }
      finally
      {
         if (is != null)
            try
            {
               is.close();
            }
            catch (Exception e)
            {
            }
      }

      return fileBytes;
   }

   /**
    * Deletes every file in the library directory and then the directory itself. It then recreates
    * the directory and writes the bytes to <arch>.lib. The do-while(false) with its labeled break
    * only gives an exit point, so that the stream is closed below whether or not writing
    * succeeded.
    */
   private void saveLib(final Context ctx, final String filename, byte[] bytes)
   {
      String libDest = Volar.volarLibraryPath + Volar.volarType + ".lib";
      FileOutputStream fos = null;

      main_fail: do
      {
         try
         {
            File f;
            f = new File(volarLibraryPath);
            if (f.exists())
            {
               // delete the directory's files, then the directory itself
               String[] entries = f.list();
               for (String s : entries)
               {
                  File currentFile = new File(f.getPath(), s);
                  currentFile.delete();
               }
               f.delete();

            }
            ;
            if (!f.exists())
               f.mkdirs();
            f = new File(libDest);
            if (f.exists() && !f.isFile())
               f.delete();
            if (!f.exists())
            {
               f.createNewFile();
            }
            ;
            fos = new FileOutputStream(libDest);
            fos.write(bytes);

         }
         catch (Exception e)
         {
            e.printStackTrace();
            break main_fail;
         }
      } while (false);

      try
      {
         if (fos != null)
            fos.close();
      }
      catch (Throwable e)
      {
      } // Nothing to do

   }

   /**
    * Each group of four hex digits becomes one UTF-16 character, so 0041 becomes A. The input
    * length must be a multiple of four, or substring throws. A non-hex digit throws
    * NumberFormatException.
    */
   public static String hexStringToAscii(String hex)
   {

      StringBuilder output = new StringBuilder();

      for (int i = 0; i < hex.length(); i += 4)
      {
         String str = hex.substring(i, i + 4);
         output.append((char) Integer.parseInt(str, 16));
      }

      return output.toString();
   }

   /**
    * Copies a raw resource into the library directory in 1024-byte chunks and returns the
    * destination path, or null if the copy fails. A plain file standing where the directory should
    * be is removed first. Errors while preparing the path are only logged, so the copy is still
    * attempted.
    */
   private String copyCompressedLib(Context ctx, int rawID, String destName)
   {
      byte[] buffer = new byte[1024];
      InputStream is = null;
      BufferedInputStream bis = null;
      FileOutputStream fos = null;
      String destPath = null;

      try
      {
         try
         {
            destPath = volarLibraryPath + destName;

            File f;
            f = new File(volarLibraryPath);
            if (f.exists() && !f.isDirectory())
               f.delete();
            if (!f.exists())
               f.mkdirs();
            f = new File(destPath);
            if (f.exists() && !f.isFile())
               f.delete();
            if (!f.exists())
            {
               f.createNewFile();
            }
            ;

         }
         catch (Exception fe)
         {
            Log.e("loadLib", fe);
         }

         is = ctx.getResources().openRawResource(rawID);
         bis = new BufferedInputStream(is);
         fos = new FileOutputStream(destPath);
         int len;
         while ((len = bis.read(buffer)) != -1)
         {
            fos.write(buffer, 0, len);
         }

      }
      catch (Exception e)
      {
         Log.e("loadLib", e);
         return null;
      }
      finally
      {
         try
         {
            if (fos != null)
               fos.close();
         }
         catch (Throwable e)
         {
         } // Nothing to do
         try
         {
            if (bis != null)
               bis.close();
         }
         catch (Throwable e)
         {
         }
         try
         {
            if (is != null)
               is.close();
         }
         catch (Throwable e)
         {
         }
      }

      return destPath;
   }

   /**
    * Uses the bare names, because the archive entries are unpacked without their folder prefix in
    * the library directory.
    */
   private static void deleteExistingLibs()
   {
      for (String file : getRequiredLibs(false))
      {
         new File(Volar.volarLibraryPath + file).delete();
      }
   }

   /**
    * When the executor has been shut down, the task is skipped rather than throwing
    * RejectedExecutionException.
    */
   private void safeExecute(Runnable runnable)
   {
      if (!executor.isShutdown())
         executor.execute(runnable);
   }

   /**
    * Synchronized with initialize, so that a delegate added during notification cannot slip in
    * between the loop and clear. Resetting fetchingLibs lets the next initialize start a fresh
    * check.
    */
   private synchronized void doneFetchingLibs()
   {
      Log.i("doneFetchingLibs");

      for (WeakReference<VolarDelegate> delegate : delegates)
      {
         VolarDelegate d = delegate.get();
         if (d != null)
            d.onInitialized(lastLibStatus);
      }

      delegates.clear();
      fetchingLibs = false;
   }
}
