package app.cloud.model;

/**
 * The signed-in cloud account as the cloud settings show it: its name, its quota and a summary
 * line.
 */
public class AccountInfo {
	private String name = "";
	private long quotaTotal;
	private long quotaUsed;
	private String summary = "";

	public void setName(String name) {
		this.name = name;
	}

	public void setDisplayName(String name) {
		setName(name);
	}

	public void setQuotaTotal(Long total) {
		quotaTotal = total == null ? 0 : total;
	}

	public void setQuotaBytes(long total) {
		quotaTotal = total;
	}

	public void setQuotaUsed(Long used) {
		quotaUsed = used == null ? 0 : used;
	}

	public void setUsedBytes(long used) {
		quotaUsed = used;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getAccountName() {
		return name;
	}

	/** The summary line: quota and use. */
	public String getAccountDetail() {
		return summary;
	}
}
