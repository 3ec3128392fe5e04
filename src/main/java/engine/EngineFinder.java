/*
 * Discovers chess engines published by other installed apps. findEngines first maps packages
 * answering the activation intent to their activity class. Then, for each activity answering the
 * engine intent with the authority meta-data, it opens that app's enginelist XML. parseDocument
 * hands every start tag to parseEngine, which keeps engine elements whose target list names this
 * device's ABI and builds the library path from the app's native library directory. A failed
 * application lookup drops that engine, and an XML parse error ends parsing of that document.
 */
package engine;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/*
 * 列出可用引擎列表
 * 
 * 搜索所有已安装应用，寻找ACTION为intent.chess.provider.ENGINE，且声明了chess.provider.engine.authority为引擎描述的程序，列出其引擎
 */
public class EngineFinder
{
   private Context context;
   /**
    * Primary ABI after normalizeAbi; engines whose target list lacks this exact string are
    * skipped.
    */
   public String abi;
   /**
    * Maps a package name to the class name of its activation activity. indexLicenseProviders fills
    * it and parseEngine reads it, so a package with no such activity gets a null activity name.
    */
   private Map<String, String> activityNames = new HashMap<String, String>();

   public EngineFinder(Context context)
   {
      this.context = context;
      this.abi = Build.SUPPORTED_ABIS[0];
      this.normalizeAbi();
      String.format("Target: %s", this.abi);
   }

   private void parseEngine(List<EngineInfo> result, XmlResourceParser xrp,
      String authority, String packageName)
   {
      // parseEngine is called for every start tag, including the root, so anything not named
      // engine (compared ignoring case) is skipped here.
      if (!xrp.getName().equalsIgnoreCase("engine"))
         return;

      String filename = xrp.getAttributeValue(null, "filename");
      String name = xrp.getAttributeValue(null, "name");
      String target = xrp.getAttributeValue(null, "target");

      // target is a '|'-separated ABI list such as "armeabi-v7a|arm64-v8a". An engine element
      // without it is skipped.
      if (target == null)
         return;
      String[] targets = target.split("\\|");
      for (String item : targets) {
         // Each matching item adds one EngineInfo, so a target listing this ABI twice yields two
         // entries.
         if (!this.abi.equals(item)) continue;

         // version
         int versionCode = 0;
         // If the package cannot be found, versionCode stays 0.
         try {
            PackageInfo pi = this.context.getPackageManager().getPackageInfo(
               packageName, 0);
            versionCode = pi.versionCode;
         } catch (NameNotFoundException e) {
            e.getMessage();
         }

         // local file path
         try {

            ApplicationInfo ai = this.context.getPackageManager()
               .getApplicationInfo(packageName, 0);
            // For filename libfoo.so the path becomes libfoo.so inside the providing app's native
            // library directory.
            String libraryPath = new File(
               ai.nativeLibraryDir, filename).getAbsolutePath();
            String activityName = this.activityNames.get(packageName);
            result.add(new EngineInfo(name, filename, libraryPath,
               authority, packageName, versionCode, activityName));
         } catch (NameNotFoundException e) {
            e.getLocalizedMessage();
         }
      }
   }

   private void parseDocument(XmlResourceParser xrp, String authority,
      List<EngineInfo> result, String packageName)
   {
      try {
         int eventType = xrp.getEventType();
         while (eventType != XmlResourceParser.END_DOCUMENT) {
            try {
               // Only start tags go to parseEngine, which reads the attributes of the current
               // element, so it must run before next() moves the parser on.
               if (eventType == XmlResourceParser.START_TAG)
                  this.parseEngine(result, xrp, authority, packageName);
               eventType = xrp.next();
            } catch (IOException e) {
               e.getLocalizedMessage();
            }
         }
      } catch (XmlPullParserException e) {
         e.getLocalizedMessage();
      }
   }

   private List<EngineInfo> collectProviderEngines(
      List<EngineInfo> result, ResolveInfo item, String packageName)
   {
      if (packageName != null) {
         Bundle metaDataBundle = item.activityInfo.metaData;

         if (metaDataBundle != null) {
            String authority = metaDataBundle
               .getString("chess.provider.engine.authority");

            if (authority != null) {
               try {
                  Resources res = this.context.getPackageManager()
                     .getResourcesForApplication(item.activityInfo.applicationInfo);
                  // The enginelist XML resource is looked up by name in the provider's own
                  // resources, since its id is only known inside that package.
                  XmlResourceParser xrp = res.getXml(res.getIdentifier(
                     "enginelist", "xml", packageName));
                  this.parseDocument(xrp, authority, result, packageName);
               } catch (NameNotFoundException e) {
                  e.getLocalizedMessage();
               }
            }
         }
      }
      return result;
   }

   private void indexLicenseProviders()
   {
      Intent i = new Intent("intent.chess.provider.ACTIVATION");
      List<ResolveInfo> engineLicenseProviderList = this.context
         .getPackageManager().queryIntentActivities(i,
            PackageManager.GET_META_DATA);
      String.format("Resolved engineLicenseProviderList: %d",
         engineLicenseProviderList.size());
      for (ResolveInfo item : engineLicenseProviderList) {
         ActivityInfo ai = item.activityInfo;
         String pkgName = ai.packageName;
         if (pkgName != null) {
            this.activityNames.put(pkgName, ai.name);
         }
      }
   }

   private void normalizeAbi()
   {
      // For example, armeabi-v6l becomes armeabi; an ABI not starting with armeabi-v6 is kept as
      // reported.
      if (this.abi.startsWith("armeabi-v6")) {
         this.abi = "armeabi";
      }
   }

   public List<EngineInfo> findEngines()
   {
      List<EngineInfo> result = new ArrayList<EngineInfo>();
      // Must run before the providers are parsed, because parseEngine reads activityNames; entries
      // from earlier calls stay in the map.
      this.indexLicenseProviders();
      Intent i = new Intent("intent.chess.provider.ENGINE");
      List<ResolveInfo> engineProviderList = context.getPackageManager()
         .queryIntentActivities(i, PackageManager.GET_META_DATA);
      String.format(
         "Resolved engineProviderList: %d", engineProviderList.size());
      // Engines accumulate in one list, in the order the activities resolve.
      for (ResolveInfo item : engineProviderList) {
         result = this.collectProviderEngines(result, item,
            item.activityInfo.packageName);
      }
      return result;
   }
}
