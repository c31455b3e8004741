/*
 * Shared test setup: an in-memory H2 database created and filled with three produto rows when the
 * class loads, helpers that resolve report files under the test resources, and a reader that joins
 * the text of every PDF page.
 */
package br.com.ralronex;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * Banco H2 em memória com a tabela produto, os relatórios dos testes e a leitura do texto de um PDF.
 */
public final class Fixtures {

    /**
     * :categoria is the only named parameter; ordering by nome puts Caderno before Caneta in
     * papelaria.
     */
    public static final String SQL = "select nome, valor from produto where categoria = :categoria order by nome";

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes; the
     * pool lets tests read getActiveConnections.
     */
    public static final JdbcConnectionPool DATABASE =
            JdbcConnectionPool.create("jdbc:h2:mem:relatorios;DB_CLOSE_DELAY=-1", "sa", "");

    static {
        try (Connection connection = DATABASE.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("create table produto(nome varchar(50), valor decimal(10, 2), categoria varchar(20))");
            statement.execute("insert into produto values ('Caneta', 2.50, 'papelaria'), "
                    + "('Caderno', 15.90, 'papelaria'), ('Mouse', 80.00, 'informatica')");
        } catch (SQLException e) {
            // A failed setup aborts class initialisation, so every test using Fixtures fails at
            // once.
            throw new IllegalStateException(e);
        }
    }

    private Fixtures() {
    }

    public static File report(final String name) {
        return new File("src/test/resources/reports", name);
    }

    public static String pdfText(final byte[] pdf) throws IOException {
        final PdfReader reader = new PdfReader(pdf);
        final StringBuilder text = new StringBuilder();
        // PdfReader numbers pages from 1, so the loop runs 1 to n inclusive, with a newline after
        // each page.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
        }
        return text.toString();
    }
}
