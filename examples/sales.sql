-- Example source "sales": customers, products, orders and their lines.
-- orders.empid is the employee (hr.employee.empid) who took the order.
CREATE TABLE customer (
  custid INT PRIMARY KEY,
  name VARCHAR(40) NOT NULL,
  city VARCHAR(30)
);
CREATE TABLE product (
  prodid INT PRIMARY KEY,
  name VARCHAR(40) NOT NULL,
  price DECIMAL(10,2) NOT NULL
);
CREATE TABLE orders (
  orderid INT PRIMARY KEY,
  custid INT NOT NULL REFERENCES customer (custid),
  empid INT,
  orderdate DATE NOT NULL
);
CREATE TABLE orderline (
  orderid INT NOT NULL REFERENCES orders (orderid),
  linenum INT NOT NULL,
  prodid INT NOT NULL REFERENCES product (prodid),
  quantity INT NOT NULL,
  PRIMARY KEY (orderid, linenum)
);
INSERT INTO customer VALUES (1, 'Acme Ltd', 'Kelowna'), (2, 'Baker Inc', 'Vancouver'),
  (3, 'Chen Wei', 'Kelowna'), (4, 'Dune Co', NULL);
INSERT INTO product VALUES (10, 'Widget', 2.50), (11, 'Gadget', 12.00), (12, 'Sprocket', 0.75),
  (13, 'Gizmo', 99.99);
INSERT INTO orders VALUES (100, 1, 501, DATE '2023-01-15'), (101, 1, 502, DATE '2023-02-03'),
  (102, 2, 501, DATE '2023-02-20'), (103, 3, 503, DATE '2023-03-11'),
  (104, 4, NULL, DATE '2023-04-01'), (105, 2, 502, DATE '2023-04-18');
INSERT INTO orderline VALUES (100, 1, 10, 4), (100, 2, 11, 1), (101, 1, 12, 100),
  (102, 1, 10, 10), (102, 2, 13, 1), (102, 3, 12, 20), (103, 1, 11, 2), (104, 1, 13, 3),
  (105, 1, 10, 6), (105, 2, 11, 2);
