// Stand-in for the host platform: arguments of the event fired before a form opens; a handler may cancel the open.
package kd.bos.form.events;

public class PreOpenFormEventArgs {

	private boolean cancel;
	private String cancelMessage;

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public String getCancelMessage() {
		return cancelMessage;
	}

	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}
}
