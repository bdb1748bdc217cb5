/*
 * Background body of an export: passes the starter's fields to changeSdRootPath, with an
 * ExportCompleteListener for the end.
 */
package app.util;

class ExportTask implements Runnable {
	final ExportStarter starter;

	ExportTask(ExportStarter starter) {
		this.starter = starter;
	}

	@Override
	public void run() {
    	AppUtils2.changeSdRootPath(starter.activity, starter.rootPath, starter.handler, new ExportCompleteListener(this));
	}

}
