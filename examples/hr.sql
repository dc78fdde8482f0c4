-- Example source "hr": departments and employees.
-- employee.empid is the empid of sales.orders; Chen Wei is also a sales customer.
CREATE TABLE dept (
  deptid INT PRIMARY KEY,
  name VARCHAR(30) NOT NULL
);
CREATE TABLE employee (
  empid INT PRIMARY KEY,
  name VARCHAR(40) NOT NULL,
  deptid INT NOT NULL REFERENCES dept (deptid),
  salary DECIMAL(10,2) NOT NULL,
  hired DATE NOT NULL
);
INSERT INTO dept VALUES (1, 'Sales'), (2, 'Support'), (3, 'Research');
INSERT INTO employee VALUES (501, 'Ann Lee', 1, 52000.00, DATE '2019-05-01'),
  (502, 'Bob Roy', 1, 48000.00, DATE '2020-09-15'), (503, 'Chen Wei', 2, 45000.00, DATE '2021-01-04'),
  (504, 'Dora Fox', 2, 47000.00, DATE '2018-11-20'), (505, 'Eli Ng', 3, 61000.00, DATE '2022-06-30');
