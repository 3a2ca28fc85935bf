package com.miui.powerkeeper.powerchecker;

/**
 * Each *_INDEX is the column position for its name: type 0, package_name 1, uid 2, pid 3, level 4.
 * Keep both in step.
 */
abstract interface PowerCheckerService$ACTIVE_INFO_COLUMN
{
  public static final String LEVEL = "level";
  public static final int LEVEL_INDEX = 4;
  public static final String PACKAGE_NAME = "package_name";
  public static final int PACKAGE_NAME_INDEX = 1;
  public static final String PID = "pid";
  public static final int PID_INDEX = 3;
  public static final String TYPE = "type";
  public static final int TYPE_INDEX = 0;
  public static final String UID = "uid";
  public static final int UID_INDEX = 2;
}
