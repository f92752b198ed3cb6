/**
 * Needs jinput for controller input, java.desktop for Swing/AWT and java.sql only for Timestamp.
 */
module TTB_CabController {
  requires jinput;
  requires java.desktop;
  requires java.sql;
  // mandated by Java
  requires java.base;
}
