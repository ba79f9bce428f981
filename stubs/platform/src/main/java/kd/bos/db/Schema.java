// The host's schema loader: runs every schema.sql that a part ships on the classpath, once.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;

class Schema {

    static void load(Connection connection) throws SQLException {
        try {
            Enumeration<URL> files = DB.class.getClassLoader().getResources("schema.sql");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream(); Statement statement = connection.createStatement()) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!sql.trim().isEmpty()) {
                            statement.execute(sql);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }
}
