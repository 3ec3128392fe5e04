/*
 * An immutable description of an engine offered by another app, built once from its constructor
 * arguments and read through getters. The library path serves as both the registry id and the
 * path, and the offering package name is what getDescription shows.
 */
package engine;

/**
 * An engine another installed app offers through intent.chess.provider.ENGINE, as EngineFinder
 * reads it from that app's enginelist.
 */
public class EngineInfo
{
   private final String name;
   private final String fileName;
   private final String libraryPath;
   private final String packageName;
   private final int versionCode;

   public EngineInfo(String name, String fileName, String libraryPath,
      String authority, String packageName, int versionCode, String activityName)
   {
      this.name = name;
      this.fileName = fileName;
      this.libraryPath = libraryPath;
      this.packageName = packageName;
      this.versionCode = versionCode;
   }

   /**
    * The registry id is the binary's path, as for engines copied from a file.
    */
   public String getId()
   {
      return this.libraryPath;
   }

   /**
    * Returns the same value as getId.
    */
   public String getPath()
   {
      return this.libraryPath;
   }

   /**
    * The versionCode given to the constructor, unchanged.
    */
   public int getVersion()
   {
      return this.versionCode;
   }

   public String getName()
   {
      return this.name;
   }

   public String getFileName()
   {
      return this.fileName;
   }

   /**
    * The app that offers the engine.
    */
   public String getDescription()
   {
      return this.packageName;
   }
}
