package object.p2pipcam.bean;

public class CameraParamsBean {
	public String name;
	public String did;
	public String user;
	public String pwd;
	/** 2 when the camera is online; a new camera's status is 0. */
	public volatile int status = 0;

	public CameraParamsBean(String name, String did, String user, String pwd) {
		this.name = name;
		this.did = did;
		this.user = user;
		this.pwd = pwd;
	}
}
