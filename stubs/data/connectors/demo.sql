-- Stand-in for the Palio server: the database of the connector "demo" (H2, in memory), made at start.
CREATE TABLE customers (id INT PRIMARY KEY, name VARCHAR(100), city VARCHAR(50), since DATE);
INSERT INTO customers VALUES (1, 'Anna Nowak', 'Warsaw', DATE '2019-03-01'), (2, 'Piotr Kowalski', 'Cracow', DATE '2020-07-15'),
    (3, 'Maria Wisniewska', 'Gdansk', DATE '2021-01-20'), (4, 'Jan Zielinski', 'Poznan', DATE '2022-11-05');
CREATE TABLE numbers AS SELECT X AS n, X * X AS square FROM SYSTEM_RANGE(1, 250);
