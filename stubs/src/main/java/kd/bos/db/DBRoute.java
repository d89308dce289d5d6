// Stand-in for the host platform: names the database a statement runs on (the stand-in has one).
package kd.bos.db;

public class DBRoute {
}
