// Stand-in for the host platform: the user service handed to FilterBuilder.
package kd.bos.servicehelper.user;

public class UserService {
}
