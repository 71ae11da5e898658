// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.service;

public interface IUserService {
}
