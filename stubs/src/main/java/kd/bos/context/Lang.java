// Stand-in for the host platform: the languages a request can run in; name() is the locale id.
package kd.bos.context;

public enum Lang {
	zh_CN, en_US
}
