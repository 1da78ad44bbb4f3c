-- Placeholder puzzles for get_game: two rows for each size that MainActivity's rule names, with the
-- moves value that the rule gives it. Each start is w*h random cells of two lowercase hex digits, then
-- a colon. Remade from the project's root by:
--   rm -f src/main/assets/databases/solutions.sqlite
--   sqlite3 src/main/assets/databases/solutions.sqlite < src/main/sql/solutions.sql
CREATE TABLE games(w INTEGER, h INTEGER, moves INTEGER, start TEXT);
WITH RECURSIVE n(i) AS (SELECT 2 UNION ALL SELECT i + 1 FROM n WHERE i < 6),
sizes(w, h, moves) AS (
    SELECT i, 2, i FROM n
    UNION ALL SELECT a.i, b.i, 2 * a.i - 1 FROM n a, n b WHERE a.i >= 3 AND b.i >= 3)
INSERT INTO games SELECT w, h, moves, lower(hex(randomblob(w * h))) || ':' FROM sizes, (SELECT 1 UNION ALL SELECT 2);
