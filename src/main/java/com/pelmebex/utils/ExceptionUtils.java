/*
 * Captures failures as UserErrorLog records in a local database and later hands them to ApiUtils
 * for upload. Either saveToDatabase overload stores one record, holding a rendered stack trace or
 * a given message. sendErrorLog walks every stored record, and deleteErrorLog removes one by its
 * log id, so records stay until deleted. Each method opens its own ErrorLogDAOImpl from the given
 * Context.
 */
package com.pelmebex.utils;

import android.content.Context;

import com.pelmebex.database.ErrorLogDAOImpl;
import com.pelmebex.model.UserErrorLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

public class ExceptionUtils {

    /**
     * Prints the full stack trace, causes included, into an in-memory writer and returns it as
     * text; closing a StringWriter does not clear the buffer taken just before.
     */
    public static String getTrace(Exception e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        StringBuffer buffer = writer.getBuffer();
        try {
            writer.close();
            printWriter.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return buffer.toString();
    }

    public static void saveToDatabase(Context context, Exception e, String from, String remark) {
        UserErrorLog errorLog = new UserErrorLog();
        errorLog.setErrorFrom(from);
        errorLog.setErrorMsg(ExceptionUtils.getTrace(e));
        errorLog.setRemark(remark);

        ErrorLogDAOImpl errorLogDatabaseHandler = new ErrorLogDAOImpl(context);
        errorLogDatabaseHandler.insertErrorLog(errorLog);
    }

    public static void saveToDatabase(Context context, String errorMsg, String from, String remark) {
        UserErrorLog errorLog = new UserErrorLog();
        errorLog.setErrorFrom(from);
        errorLog.setErrorMsg(errorMsg);
        errorLog.setRemark(remark);

        ErrorLogDAOImpl errorLogDatabaseHandler = new ErrorLogDAOImpl(context);
        errorLogDatabaseHandler.insertErrorLog(errorLog);
    }

    /**
     * A null context returns without doing anything; otherwise every stored log is passed to
     * ApiUtils.sendErrorLog in the order the query returns them.
     */
    public static void sendErrorLog(Context context) {
        if (context == null) {
            return;
        }
        ErrorLogDAOImpl errorLogDatabaseHandler = new ErrorLogDAOImpl(context);
        Iterator<UserErrorLog> iterator = errorLogDatabaseHandler.queryErrorLogList().iterator();
        while (iterator.hasNext()) {
            UserErrorLog errorLog = iterator.next();
            ApiUtils.sendErrorLog(errorLog, context);
        }
    }

    public static void deleteErrorLog(Context context, UserErrorLog errorLog) {
        ErrorLogDAOImpl errorLogDatabaseHandler = new ErrorLogDAOImpl(context);
        if (errorLog != null) {
            errorLogDatabaseHandler.deleteById(errorLog.getLogId());
        }
    }
}
