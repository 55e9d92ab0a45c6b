// Stand-in for the host platform: the time service handed to FilterBuilder.
package kd.bos.service;

public class TimeService {
}
