// Stand-in for the host platform: loggers, written to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new JulLog(Logger.getLogger(clazz.getName()));
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String message) {
            logger.info(message);
        }

        @Override
        public void info(String format, Object... args) {
            logger.info(fill(format, args));
        }

        @Override
        public void info(String message, Throwable t) {
            logger.log(Level.INFO, message, t);
        }

        @Override
        public void error(String message, Throwable t) {
            logger.log(Level.SEVERE, message, t);
        }

        private static String fill(String format, Object[] args) {
            if (format == null || args == null) {
                return format;
            }
            StringBuilder out = new StringBuilder();
            int from = 0;
            for (Object arg : args) {
                int at = format.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                out.append(format, from, at).append(arg);
                from = at + 2;
            }
            return out.append(format.substring(from)).toString();
        }
    }
}
